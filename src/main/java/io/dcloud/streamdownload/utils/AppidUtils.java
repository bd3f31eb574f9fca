/*
 * Builds paths by concatenating the BaseInfo roots read at each call, so the roots must end in '/'
 * and be set before use: "/x/apps/" and "a1" give "/x/apps/a1" and "/x/apps/a1/www".
 */
package io.dcloud.streamdownload.utils;

import io.dcloud.common.util.BaseInfo;

/**
 * Where an app's files live: its app folder holds what is downloaded for it, its www folder what
 * it runs.
 */
public class AppidUtils {
    public static String getAppFilePathByAppid(String appid) {
        return BaseInfo.sBaseFsAppsPath + appid;
    }

    public static String getWWWFilePathByAppid(String appid) {
        return BaseInfo.sCacheFsAppsPath + appid + "/www";
    }

    /**
     * A relative path is taken inside the app's www folder; an absolute one is kept.
     */
    public static String getFilePath(String path, String appid) {
        // null passes through, "/data/f" is kept and "js/b.js" becomes ".../a1/www/js/b.js".
        if (path == null || path.startsWith("/")) {
            return path;
        }
        return getWWWFilePathByAppid(appid) + "/" + path;
    }
}
