package io.dcloud.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the host runtime's ZipUtils: unpacks a zip into a folder. A file that is not a zip
 * throws ZipException.
 */
public class ZipUtils {
    public static void upZipFile(File zipFile, String folderPath) throws IOException {
        File dest = new File(folderPath);
        dest.mkdirs();
        ZipFile zf = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                Files.copy(zf.getInputStream(entry), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            zf.close();
        }
    }
}
