package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.content.Intent;

import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.IOUtil;

import app.download.DownloadFile;
import app.download.DownloadGroup;
import app.download.DownloadItem;

import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stream app's file layout, its JSON description and the download-finish broadcast. The
 * CONTRACT_* names are read by reflection on the web app's side.
 */
public class AppStreamUtils {
    public static final String CONTRACT_INTENT_EXTRA_URL = "url";
    public static final String CONTRACT_INTENT_EXTRA_FILE = "file";
    public static final String CONTRACT_INTENT_EXTRA_TYPE = "type";
    public static final String CONTRACT_INTENT_EXTRA_STATUS = "status";
    public static final String CONTRACT_INTENT_EXTRA_ERROR = "error";
    /**
     * AppStreamTest also sees status 3 on a type 8 broadcast, so receivers should not assume only
     * these two values.
     */
    public static final int CONTRACT_STATUS_SUCCESS = 1;
    public static final int CONTRACT_STATUS_FAIL = 2;

    public static String getDownloadFinishAction(Context context) {
        // For package "com.x" the action is "com.x.streamdownload.downloadfinish", the same string
        // StreamAppExample registers for.
        return context.getPackageName() + ".streamdownload.downloadfinish";
    }

    public static void sendDownloadFinishBroadcast(Context context, String url, String path, String appid, String flag, int type, int status) {
        // Sends an error code of 0.
        sendDownloadFinishBroadcast(context, url, path, appid, flag, type, status, 0);
    }

    public static void sendDownloadFinishBroadcast(Context context, String url, String path, String appid, String flag, int type, int status, int errCode) {
        Intent intent = new Intent(getDownloadFinishAction(context));
        // "appid" and "flag" are plain keys, not CONTRACT_* names.
        intent.putExtra("appid", appid);
        intent.putExtra("flag", flag);
        intent.putExtra(CONTRACT_INTENT_EXTRA_URL, url);
        intent.putExtra(CONTRACT_INTENT_EXTRA_FILE, path);
        intent.putExtra(CONTRACT_INTENT_EXTRA_TYPE, type);
        intent.putExtra(CONTRACT_INTENT_EXTRA_STATUS, status);
        intent.putExtra(CONTRACT_INTENT_EXTRA_ERROR, errCode);
        // sendBroadcast is asynchronous, so receivers run after this call returns, not during it.
        context.sendBroadcast(intent);
    }

    public static String getJsonFilePath(String appid) {
        // For sBaseFsAppsPath "/x/apps/" and appid "a1", this gives "/x/apps/a1/appstream.json",
        // beside www rather than inside it.
        return AppidUtils.getAppFilePathByAppid(appid) + "/appstream.json";
    }

    public static String getIndexZipFilePath(String appid) {
        return AppidUtils.getAppFilePathByAppid(appid) + "/index.zip";
    }

    public static String getPagesZipFilePath(String appid) {
        return AppidUtils.getAppFilePathByAppid(appid) + "/pages.zip";
    }

    public static String getIdleZipFilePath(String appid) {
        return AppidUtils.getAppFilePathByAppid(appid) + "/idle.zip";
    }

    public static String getWap2AppIndexFilePath(String appid) {
        return AppidUtils.getAppFilePathByAppid(appid) + "/wap2app_index.zip";
    }

    public static String getJsonUrl(String appid, String json, Context context, String wap2appIndexUrl) {
        // Returns json unchanged; the other arguments are not read.
        return json;
    }

    public static String getWap2AppIndexUrl(String appid, String json, Context context, String wap2appIndexUrl) {
        // Returns wap2appIndexUrl unchanged.
        return wap2appIndexUrl;
    }

    /**
     * Marks the app's folder complete, as BaseInfo.isWap2AppCompleted reads it.
     */
    public static void createCompletedFile(String appid) {
        // Writes StorageUtils.COMPLETE_FILE into the app folder, the same marker
        // AppStreamTest.complete checks.
        StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(appid));
    }

    /**
     * Drops what the runtime keeps for the app, such as its launch type.
     */
    public static void deleteAppBundleData(Context context, String appid) {
        // Only the LAUNCHTYPE key is removed; context is not read.
        SP.removeBundleData("pdr", appid + "LAUNCHTYPE");
    }

    /**
     * The "version" of a template's __template.json; null when it can't be read.
     */
    public static String getTemplateVersion(InputStream in) {
        try {
            // Any failure, including a read error or bad JSON, gives null. The stream is not
            // closed here, so the caller keeps ownership of it.
            return new JSONObject(new String(IOUtil.getBytes(in), "UTF-8")).optString("version", null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the app's JSON: {"name", "main": page, "pages": [page]}, each page {"name", "path",
     * "key", "label" (index zip URL), "base_url" (pages zip URL), "signature" (idle zip URL),
     * "priority", "ready", "depends": [key], "files": [{"url", "path"}]}; paths are relative to
     * www. Null when the file can't be read or parsed.
     */
    public static DownloadGroup parseAppJson(String path, String appid) {
        try {
            FileInputStream in = new FileInputStream(path);
            JSONObject json;
            try {
                json = new JSONObject(new String(IOUtil.getBytes(in), "UTF-8"));
            } finally {
                // Closed in finally, so the stream is released even when the JSON is malformed.
                IOUtil.close(in);
            }
            // The name falls back to the appid.
            DownloadGroup group = new DownloadGroup(json.optString("name", appid), appid);
            // getJSONObject throws when "main" is missing, which makes the whole result null; for
            // example, {"pages":[]} returns null.
            group.setMainFile(parsePage(json.getJSONObject("main"), group, appid));
            JSONArray pages = json.optJSONArray("pages");
            // A missing "pages" means a group with only its main page. Each entry must be an
            // object, or the whole result is null.
            for (int i = 0; pages != null && i < pages.length(); i++) {
                group.addFile(parsePage(pages.getJSONObject(i), group, appid));
            }
            return group;
        } catch (Exception e) {
            return null;
        }
    }

    private static DownloadItem parsePage(JSONObject page, DownloadGroup group, String appid) throws JSONException {
        // "name" is required and its absence throws; "path" defaults to "".
        DownloadItem item = new DownloadItem(page.getString("name"), page.optString("path", ""), appid);
        item.setGroup(group);
        item.setKey(page.optString("key", ""));
        // label, base_url and signature default to null. priority defaults to 1 and ready to
        // false, which AppStreamTest checks as "1 false 2" for a page without them.
        item.setLabel(page.optString("label", null));
        item.setBaseUrl(page.optString("base_url", null));
        item.setSignature(page.optString("signature", null));
        item.setPriority(page.optInt("priority", 1));
        item.setReady(page.optBoolean("ready", false));
        JSONArray depends = page.optJSONArray("depends");
        for (int i = 0; depends != null && i < depends.length(); i++) {
            // Dependencies are stored as key strings; the test shows DownloadGroup resolving "k2"
            // to the page with that key.
            item.addDependencyId(depends.getString(i));
        }
        JSONArray files = page.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            // "url" and "path" are both required; the test expects "a.js" to resolve to a1's
            // www/a.js.
            DownloadFile file = new DownloadFile(f.getString("url"), f.getString("path"), appid);
            // Links the file back to its page; the test checks that main == f.getOwner().
            file.setOwner(item);
            item.addItem(file);
        }
        return item;
    }
}
