/*
 * Checks made before a download, all against the apps folder in BaseInfo.sBaseFsAppsPath, plus the
 * ".complete" marker that flags a finished app folder. It also holds a recursive delete.
 */
package io.dcloud.streamdownload.utils;

import android.os.Environment;

import io.dcloud.common.util.BaseInfo;

import java.io.File;
import java.io.IOException;

public class StorageUtils {
    /** Marker written into an app folder once all its files are in place. */
    public static final String COMPLETE_FILE = ".complete";
    /** Below this much free space no download starts. */
    public static final long MIN_AVAILABLE_BYTES = 10L * 1024 * 1024;

    public static boolean isSDCardPresent() {
        // Only a mounted, writable state counts; a read-only mount does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the apps folder can be created and written.
     */
    public static boolean isSdCardWrittenable() {
        File dir = new File(BaseInfo.sBaseFsAppsPath);
        // Another task may make the folder at the same time, so it is checked after the attempt.
        dir.mkdirs();
        return dir.isDirectory() && dir.canWrite();
    }

    public static boolean checkAvailableStorage() {
        // getUsableSpace returns 0 when the path does not name a partition, so this check fails if
        // the folder cannot be resolved.
        return new File(BaseInfo.sBaseFsAppsPath).getUsableSpace() >= MIN_AVAILABLE_BYTES;
    }

    public static boolean checkFileExist(String path) {
        return path != null && new File(path).exists();
    }

    public static void putDirResourceCompleteFile(String dir) {
        File marker = new File(dir, COMPLETE_FILE);
        // Creates the app folder first, so the marker can go into a folder no download has made
        // yet.
        marker.getParentFile().mkdirs();
        try {
            // createNewFile returns false for an existing marker without throwing, so marking
            // twice is harmless.
            marker.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean checkDirResourceComplete(String dir, String appid) {
        // Only the marker's presence counts.
        return new File(dir, COMPLETE_FILE).exists();
    }

    public static String getAppManifestPath(String appid) {
        return AppidUtils.getWWWFilePathByAppid(appid) + "/manifest.json";
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void delete(File file) {
        // listFiles returns null for a plain file, which ends the recursion. Children go first
        // because File.delete does not remove a folder that is not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
