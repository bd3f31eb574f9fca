/*
 * File helpers on java.io and java.nio. rename and copyFile report 1 or 0, deletes recurse through
 * folders, and hasFile returns a settable flag instead of checking anything.
 */
package io.dcloud.common.adapter.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the host runtime's DHFile: file operations on paths.
 */
public class DHFile {
    /** Whether the host holds files it must keep its process for; a setting. */
    public static boolean sHasFile = true;

    public static boolean hasFile() {
        return sHasFile;
    }

    public static boolean isExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Returns 1 when renamed, 0 otherwise (also when from does not exist).
     */
    public static int rename(String from, String to) {
        File src = new File(from);
        if (!src.exists()) {
            return 0;
        }
        File dst = new File(to);
        if (dst.exists()) {
            delete(dst);
        }
        return src.renameTo(dst) ? 1 : 0;
    }

    public static void deleteFile(String path) throws IOException {
        delete(new File(path));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static Object createFileHandler(String path) {
        return new File(path);
    }

    public static InputStream getInputStream(Object handler) throws IOException {
        File file = handler instanceof File ? (File) handler : new File(String.valueOf(handler));
        return new FileInputStream(file);
    }

    /**
     * Copies a file, or a folder tree over another; returns 1 when done, 0 when from is missing
     * or a copy fails.
     */
    public static int copyFile(String from, String to) {
        try {
            return copy(new File(from), new File(to)) ? 1 : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    private static boolean copy(File src, File dst) throws IOException {
        if (!src.exists()) {
            return false;
        }
        if (src.isDirectory()) {
            dst.mkdirs();
            File[] children = src.listFiles();
            for (File child : children) {
                copy(child, new File(dst, child.getName()));
            }
            return true;
        }
        dst.getParentFile().mkdirs();
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }
}
