package io.dcloud.common.util;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the host runtime's BaseInfo: the runtime's folders and flags, as settings that the
 * host (or a test) sets.
 */
public class BaseInfo {
    /** Folder of each app's downloads (BaseInfo.sBaseFsAppsPath + appid), ending in '/'. */
    public static String sBaseFsAppsPath = System.getProperty("java.io.tmpdir") + "/apps/";
    /** Folder of each app's www (sCacheFsAppsPath + appid + "/www"), ending in '/'. */
    public static String sCacheFsAppsPath = sBaseFsAppsPath;
    /** Folder of the wap2app template, ending in '/'. */
    public static String sBaseWap2AppTemplatePath = System.getProperty("java.io.tmpdir") + "/template/";
    public static String sWap2AppTemplateVersion = null;
    /** Name of the update description inside a .wgtu. */
    public static String WGTU_UPDATE_XML = "update.xml";
    public static int s_Runing_App_Count = 0;

    /** True while the host shows its launch page; downloads wait meanwhile. */
    public static boolean sLoadingLaunchePage = false;
    /** True when the host runs as the offline helper (shortcuts, service stop). */
    public static boolean sForQihooHelper = false;
    /** True when the host is the browser build. */
    public static boolean sForQihooBrowser = false;
    /** True when the host collects stream app timing statistics. */
    public static boolean sStreamAppStatistic = false;
    /** Appids that the host runs as wap2app. */
    public static final java.util.Set<String> sWap2AppAppids = new java.util.HashSet<String>();

    public static boolean isLoadingLaunchePage() {
        return sLoadingLaunchePage;
    }

    public static boolean isForQihooHelper(Context context) {
        return sForQihooHelper;
    }

    public static boolean isForQihooBrowser(Context context) {
        return sForQihooBrowser;
    }

    public static boolean useStreamAppStatistic(Context context) {
        return sStreamAppStatistic;
    }

    public static boolean isWap2AppAppid(String appid) {
        return sWap2AppAppids.contains(appid);
    }

    /**
     * True once the app's folder holds the complete marker.
     */
    public static boolean isWap2AppCompleted(String appid) {
        return new File(sBaseFsAppsPath + appid, ".complete").exists();
    }

    /**
     * The host decodes encrypted manifests; this stand-in decodes nothing.
     */
    public static String handleEncryption(Context context, byte[] data) {
        return null;
    }
}
