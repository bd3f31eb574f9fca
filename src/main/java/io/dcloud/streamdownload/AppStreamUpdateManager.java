/*
 * downloadUpdateFile turns a URL and target path into a TaskRequest on the shared
 * DownloadTaskManager and calls the listener only on success; a failed download is never reported.
 * sendAppUpdateBroadcast needs no Context: it finds the Application itself.
 */
package io.dcloud.streamdownload;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import app.download.DownloadCallback;
import app.download.DownloadTaskManager;

/**
 * Fetches app and template update files and announces an installed update.
 */
public class AppStreamUpdateManager {
    /** Told when the update file is on disk. */
    public interface UpdateFileListener {
        void onUpdateFileDownload();
    }

    public static void downloadUpdateFile(Context context, String url, String path, final UpdateFileListener callback) {
        DownloadTaskManager.TaskRequest task = new DownloadTaskManager.TaskRequest();
        task.url = url;
        task.path = path;
        task.listener = new DownloadCallback() {
            @Override
            public void onDownloadFinish(String url, String path, String tag, int status, int errCode) {
                // 1 is the success status, matching AppStreamUtils.CONTRACT_STATUS_SUCCESS; a
                // failure such as 2 never reaches callback.
                if (status == 1) {
                    callback.onUpdateFileDownload();
                }
            }
        };
        DownloadTaskManager.getInstance().scheduleTask(context, task);
    }

    /**
     * Sends "&lt;package&gt;.streamdownload.appupdate" with the appid.
     */
    public static void sendAppUpdateBroadcast(String appId) {
        try {
            // ActivityThread.currentApplication is reached by reflection because no Context is
            // passed in. If any step fails, the trace is printed and no broadcast is sent.
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            Intent intent = new Intent(app.getPackageName() + ".streamdownload.appupdate");
            intent.putExtra("appid", appId);
            app.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
