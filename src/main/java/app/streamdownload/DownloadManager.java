/*
 * startDownload schedules the rest zip into the app folder with the tag "wap2app_src". Its finish
 * broadcast reaches the DownloadReceiver, which the constructor registers immediately and which is
 * handed this manager. The other methods pass their work to mgr as MgrType.AppMgr events with the
 * EVENT_* codes, carrying either this or the given argument. Shared state lives on the instance:
 * downloadState, the three pending or running flags and the system-event listeners.
 */
package app.streamdownload;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import app.download.FileTaskManager;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IMgr.MgrType;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.ISysEventListener.SysEventType;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.AppStreamUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The web app's side of its download: fetches the rest of the app (wap2app__rest.zip), and its
 * receiver unpacks it. What is the host's own work on the app goes to the host through mgr.
 */
public class DownloadManager implements IApp {
    /** App events handed to the host with processEvent(MgrType.AppMgr, ...). */
    public static final int EVENT_LAUNCH_WEBVIEW = 1;
    public static final int EVENT_DIRECT_PAGE = 2;
    public static final int EVENT_WEBAPP_READY = 3;
    public static final int EVENT_SMART_UPDATE = 4;
    public static final int EVENT_STATISTICS = 5;

    public final Activity activity;
    public final String appId;
    public final String restZipUrl;
    public final IMgr mgr;
    /**
     * Cleared through resetState.
     */
    public final DownloadState downloadState = new DownloadState();
    public final DownloadReceiver downloadReceiver;
    /**
     * Listeners that callSysEventListener notifies with each type and argument.
     */
    public final List<ISysEventListener> sysEventListeners = new ArrayList<ISysEventListener>();

    public boolean sitemapPending = false;
    public boolean launchWebviewPending = false;
    /**
     * Set to true by startDownload.
     */
    public boolean restZipDownloading = false;

    public DownloadManager(Activity activity, IMgr mgr, String appId, String restZipUrl) {
        this.activity = activity;
        this.mgr = mgr;
        this.appId = appId;
        this.restZipUrl = restZipUrl;
        downloadReceiver = new DownloadReceiver(this);
        IntentFilter filter = new IntentFilter(AppStreamUtils.getDownloadFinishAction(activity));
        // The registerReceiver form that takes an export flag is used from API 33; older versions
        // take the form without the flag.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(downloadReceiver, filter);
        }
    }

    @Override
    public String obtainAppId() {
        return appId;
    }

    public Activity getActivity() {
        return activity;
    }

    /** The app's www folder, with a trailing '/'. */
    public String getAppPath() {
        // For sCacheFsAppsPath "/x/apps/" and appId "sample", this gives "/x/apps/sample/www/".
        return BaseInfo.sCacheFsAppsPath + appId + "/www/";
    }

    public boolean manifestBeParsed() {
        // Only checks that manifest.json exists in www; its content is not read.
        return new File(getAppPath() + "manifest.json").exists();
    }

    public void resetState() {
        downloadState.reset();
    }

    public void startDownload() {
        restZipDownloading = true;
        // The zip goes into the app folder, not www: "/x/apps/sample/wap2app__rest.zip" for the
        // paths above.
        new FileTaskManager(activity).scheduleFileDownload(restZipUrl, 0,
                BaseInfo.sBaseFsAppsPath + appId + "/wap2app__rest.zip", "wap2app_src");
    }

    public void checkOrLoadlaunchWebview() {
        // The pending flag is cleared before the host handles the launch.
        launchWebviewPending = false;
        mgr.processEvent(MgrType.AppMgr, EVENT_LAUNCH_WEBVIEW, this);
    }

    public void updateDirectPage(Object args) {
        mgr.processEvent(MgrType.AppMgr, EVENT_DIRECT_PAGE, args);
    }

    public void onWebAppReady(IApp app) {
        // Hands the host the given app, not this manager.
        mgr.processEvent(MgrType.AppMgr, EVENT_WEBAPP_READY, app);
    }

    public void smartUpdate() {
        mgr.processEvent(MgrType.AppMgr, EVENT_SMART_UPDATE, this);
    }

    public void submitTypes5() {
        mgr.processEvent(MgrType.AppMgr, EVENT_STATISTICS, this);
    }

    public void callSysEventListener(SysEventType type, Object args) {
        // Walks a copy, so a listener may add or remove listeners while the others are notified.
        for (ISysEventListener listener : new ArrayList<ISysEventListener>(sysEventListeners)) {
            listener.onExecute(type, args);
        }
    }
}
