/*
 * A thin entry to the runtime's ZipUtils.upZipFile that takes the destination as a string path.
 */
package app.download.util;

import io.dcloud.common.util.ZipUtils;

import java.io.File;
import java.io.IOException;

public class ZipUtils2 {
    /**
     * Unpacks zipFile into destDir; a file that is not a zip throws ZipException.
     */
    public static void unzip(File zipFile, String destDir) throws IOException {
        ZipUtils.upZipFile(zipFile, destDir);
    }
}
