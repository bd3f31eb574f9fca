package io.dcloud.common.adapter.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host runtime's SP: named bundles of string values, kept in memory.
 */
public class SP {
    private static final Map<String, Map<String, String>> bundles = new HashMap<String, Map<String, String>>();

    private static Map<String, String> bundle(String name) {
        Map<String, String> b = bundles.get(name);
        if (b == null) {
            b = new HashMap<String, String>();
            bundles.put(name, b);
        }
        return b;
    }

    public static synchronized void setBundleData(String bundle, String key, String value) {
        bundle(bundle).put(key, value);
    }

    public static synchronized String getBundleData(String bundle, String key) {
        return bundle(bundle).get(key);
    }

    public static synchronized void removeBundleData(String bundle, String key) {
        bundle(bundle).remove(key);
    }
}
