package io.dcloud.multiprocess;

import android.content.Context;

import java.util.HashSet;

/**
 * Stand-in for the host runtime's AppActivityMgr: the appids the host is running now.
 */
public class AppActivityMgr {
    private static AppActivityMgr instance;
    public final HashSet<String> runningAppIds = new HashSet<String>();

    public static synchronized AppActivityMgr getInstance(Context context) {
        if (instance == null) {
            instance = new AppActivityMgr();
        }
        return instance;
    }

    public HashSet<String> getRunningAppId() {
        return runningAppIds;
    }
}
