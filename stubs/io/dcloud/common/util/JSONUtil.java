package io.dcloud.common.util;

import org.json.JSONObject;

/**
 * Stand-in for the host runtime's JSONUtil.
 */
public class JSONUtil {
    /**
     * The value under key as a string, or null when there is none.
     */
    public static String getString(JSONObject obj, String key) {
        return obj.isNull(key) ? null : obj.optString(key);
    }
}
