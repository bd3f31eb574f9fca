/*
 * Drives the download and unpacking of a stream app package and the desktop shortcut that may
 * follow it. scheduleDownload either reports an already unpacked app at once or queues a
 * DownloadTaskManager task whose callback unpacks the package into the app's www directory, writes
 * the completion flag and broadcasts the result. For one preload tag the callback also reads the
 * app name from the manifest and queues the icon fetch whose listener calls createShortcut.
 */
package app.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import app.download.util.TaskLogger;
import app.download.util.ZipUtils2;

import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.MessageHandler;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.JSONUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.ZipException;

import org.json.JSONObject;

public class StreamAppLauncher {
    public Context context;

    public StreamAppLauncher(Context context) {
        this.context = context;
    }

    public void scheduleDownload(final String appId, String downloadUrl, int priority, String appName) {
        // build the ZipFileTask and schedule the task
        DownloadTaskManager.TaskRequest zipTask = new DownloadTaskManager.TaskRequest();
        zipTask.url = downloadUrl;
        // Every task for an app targets the same install.wgt path under the app directory.
        zipTask.path = AppidUtils.getAppFilePathByAppid(appId) +
                "/" + "install" + ".wgt";
        zipTask.priority = priority;
        zipTask.tag = appName;
        zipTask.listener = newZipDownloadCallback(appId, appName);

        String wwwDirPath = AppidUtils.getWWWFilePathByAppid(appId);

        // The completion flag is written only after a successful unpack, so its presence means www
        // is usable; the broadcast then sends the last two values as 1, the same pair the callback
        // sends on success.
        if (StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appId), appId)) {
            TaskLogger.log("ZipFileTaskManager find zip dir complete flag. Don't schedule the task : " + downloadUrl);
            AppStreamUtils.sendDownloadFinishBroadcast(context, downloadUrl, wwwDirPath, appId, appName, 1, 1);
        } else {
            DownloadTaskManager.getInstance().scheduleTask(context, zipTask);
        }
    }

    public void cancelDownload(String downloadUrl, int priority) {
        // Only url and priority are set here; path, tag and listener stay unset on the request
        // passed to addOrUpdateTask.
        DownloadTaskManager.TaskRequest zipTask = new DownloadTaskManager.TaskRequest();
        zipTask.url = downloadUrl;
        zipTask.priority = priority;
        DownloadTaskManager.getInstance().addOrUpdateTask(zipTask);
    }

    /**
     * 载入创建手机桌面图标的图片
     */
    public void loadIconForShortcut(String appId, String name) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The screen width in pixels becomes a string argument of the icon URL, e.g. a screen 1080
        // pixels wide passes 1080.
        String iconUrl = DataInterface.getIconImageUrl(appId, metrics.widthPixels + "");
        // 下载图标图片
        ShortcutIconMessage message = new ShortcutIconMessage(this, iconUrl, appId, name);
        // The fetch itself runs when MessageHandler calls execute on the message, not in this
        // method.
        MessageHandler.sendMessage(message, null);
    }

    public final DownloadCallback newZipDownloadCallback(final String appId, final String appName) {
        return new DownloadCallback() {
            @Override
            public void onDownloadFinish(String url, String localPath, String appName, int status, int errCode) {
                TaskLogger.log("ZipFileTaskManager#zip download finish callback");
                String wwwDirPath = AppidUtils.getWWWFilePathByAppid(appId);

                // 下载失败时直接发送广播
                if (status == 2) {
                    AppStreamUtils.sendDownloadFinishBroadcast(context, url, wwwDirPath, appId, appName, 1, status);
                    return;
                }

                File zipFile = new File(localPath);
                File wwwDirFile = new File(wwwDirPath);

                try {
                    // Any ZipException or IOException while unpacking removes both the partial www
                    // directory and the downloaded package and reports status 2, so a later
                    // scheduleDownload finds no flag and downloads again.
                    ZipUtils2.unzip(new File(localPath), wwwDirPath + "/");

                    // 创建启动图标
                    if ("StreamAppUpdataPreload ".equals(appName)) {
                        SP.setBundleData("pdr", appId + "LAUNCHTYPE", "silent");
                        loadIconForShortcut(appId, parseAppName(appId));
                    }
                } catch (ZipException e) {
                    StorageUtils.delete(wwwDirFile);
                    zipFile.delete();
                    AppStreamUtils.sendDownloadFinishBroadcast(context, url, wwwDirPath, appId, appName, 1, 2);
                    TaskLogger.log("upzip error : ZipException");
                    return;
                } catch (IOException e) {
                    StorageUtils.delete(wwwDirFile);
                    zipFile.delete();
                    AppStreamUtils.sendDownloadFinishBroadcast(context, url, wwwDirPath, appId, appName, 1, 2);
                    TaskLogger.log("upzip error : IOException");
                    return;
                }

                TaskLogger.log("ZipFileTaskManager#callback unzip succeed and put a complete flag");
                // 写完成标志文件
                StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(appId));

                AppStreamUtils.sendDownloadFinishBroadcast(context, url, wwwDirPath, appId, appName, 1, 1);
            }
        };
    }

    /**
     * Reads the manifest as bytes, tries decodeManifest first and falls back to the raw text when
     * it returns null; a read error or a JSON parse failure both yield the app id, so callers
     * always get a usable name.
     */
    public final String parseAppName(String appId) {
        String manifest;
        try {
            String manifestPath = StorageUtils.getAppManifestPath(appId);
            FileInputStream fi = new FileInputStream(manifestPath);
            UnicodeInputStream ucis = new UnicodeInputStream(fi, Charset.defaultCharset().name());
            byte[] bytes = IOUtil.getBytes(ucis);
            String originStr = new String(bytes);
            manifest = decodeManifest(bytes);
            if (manifest == null) {
                manifest = originStr;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e("parseConfig error=" + e.getMessage());
            return appId;
        }
        try {
            JSONObject obj = new JSONObject(manifest);
            String appName = JSONUtil.getString(obj, "name");
            return appName;
        } catch (Exception e) {
            // 解析失败时返回appId
        }
        return appId;
    }

    public final String decodeManifest(byte[] bytes) {
        return BaseInfo.handleEncryption(context, bytes);
    }

    public final void createShortcut(Context context, String appId, String name, Bitmap icon, String className, String extraKey, JSONObject extras) {
        // Existing shortcuts are matched by display name, so a second app with the same name gets
        // no shortcut of its own.
        if (ShortCutUtil.hasShortcut(context, name)) {
            Logger.i("alread has shortcut.");
        } else {
            ShortCutUtil.createShortcutToDeskTop(context, appId, name, icon, className, extras, true);
        }
    }
}
