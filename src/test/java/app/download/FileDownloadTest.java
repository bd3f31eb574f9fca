package app.download;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import testsupport.DownloadTestBase;

public class FileDownloadTest extends DownloadTestBase {
    @Test
    public void downloadsFileAndBroadcasts() throws Exception {
        String path = tmp.getRoot() + "/apps/x/a.txt";
        new FileTaskManager(context).scheduleFileDownload(serve("a.txt", "hello".getBytes()), 1, path, "t");
        waitFor(() -> !broadcasts.isEmpty());
        assertEquals(1, broadcasts.get(0).getIntExtra("status", 0));
        assertEquals(path, broadcasts.get(0).getStringExtra("file"));
        assertEquals("hello", new String(Files.readAllBytes(new File(path).toPath())));
    }
}
