package app.download;

import static org.junit.Assert.*;

import io.dcloud.common.util.BaseInfo;

import java.io.File;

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
        waitFor(() -> "2.1".equals(BaseInfo.sWap2AppTemplateVersion) && root.list().length == 1);
        assertTrue(new File(root, "wap2app__template/t.js").exists());
        assertFalse(old.exists());
    }
}
