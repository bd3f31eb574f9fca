/*
 * Checks that TemplateUpdateTask downloads a template zip, replaces the wap2app__template folder
 * under the temporary root's template folder and records the version from __template.json in
 * BaseInfo. A second test checks that a package that fails to unpack leaves the old template in
 * place.
 */
package app.download;

import static org.junit.Assert.*;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.Md5Utils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import testsupport.DownloadTestBase;

public class TemplateUpdateTaskTest extends DownloadTestBase {
    @Test
    public void replacesTemplateAndReadsVersion() throws Exception {
        BaseInfo.sWap2AppTemplateVersion = null;
        File root = new File(tmp.getRoot(), "template");
        File old = new File(root, "wap2app__template/old.js");
        old.getParentFile().mkdirs();
        old.createNewFile();
        String url = serve("t.zip", zip("__template.json", "{\"version\":\"2.1\"}", "t.js", "x"));
        new TemplateUpdateTask(context, url).downloadTemplate();
        // Done when the version is read and template holds a single entry: old.js is gone and no
        // downloaded zip is left beside the folder.
        waitFor(() -> "2.1".equals(BaseInfo.sWap2AppTemplateVersion) && root.list().length == 1);
        assertTrue(new File(root, "wap2app__template/t.js").exists());
        assertFalse(old.exists());
    }

    @Test
    public void badTemplateZipKeepsOldTemplate() throws Exception {
        File old = new File(tmp.getRoot(), "template/wap2app__template/old.js");
        old.getParentFile().mkdirs();
        old.createNewFile();
        String url = server.url("t.zip");
        // Nothing is served at t.zip, so the only package the task can use is this junk file,
        // named from the URL's MD5 followed by "_wap2app__template.zip".
        Files.write(new File(old.getParentFile().getParent(), Md5Utils.md5(url) + "_wap2app__template.zip").toPath(), "junk".getBytes());
        new TemplateUpdateTask(context, url).downloadTemplate();
        // Checked right after the call returns: the junk package must not have removed old.js.
        assertTrue(old.exists());
    }
}
