/*
 * Checks StreamAppLauncher, which downloads a .wgt package for an app id, unpacks it under
 * apps/<id>/www and broadcasts the result with type, status and flag extras. The tests cover a
 * first install and a repeat request, bad or missing packages, reprioritising through
 * cancelDownload, and the preload flag that pins a home-screen shortcut. The BaseInfo flags and
 * icon URL that tests change are static, so reset restores them after each test.
 */
package app.download;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ShortcutManager;

import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.BaseInfo;

import java.io.File;

import org.junit.After;
import org.junit.Test;

import testsupport.DownloadTestBase;

public class StreamAppLauncherTest extends DownloadTestBase {
    File app(String path) {
        return new File(tmp.getRoot(), "apps/" + path);
    }

    @After
    public void reset() {
        BaseInfo.sForQihooHelper = false;
        BaseInfo.sLoadingLaunchePage = false;
        DataInterface.sIconBaseUrl = "http://127.0.0.1/icons/";
    }

    @Test
    public void installsAndBroadcastsThenAnswersAtOnce() throws Exception {
        String url = serve("a.wgt", zip("index.html", "hi"));
        StreamAppLauncher s = new StreamAppLauncher(context);
        s.scheduleDownload("la", url, 1, "nm");
        waitFor(() -> broadcasts.size() == 1);
        Intent i = broadcasts.get(0);
        assertEquals(1, i.getIntExtra("type", 0));
        assertEquals(1, i.getIntExtra("status", 0));
        assertEquals("nm", i.getStringExtra("flag"));
        assertTrue(app("la/www/index.html").exists());
        // Asking again for an installed app yields a second status-1 broadcast, but the server log
        // still holds a single request.
        s.scheduleDownload("la", url, 1, "nm");
        waitFor(() -> broadcasts.size() == 2);
        assertEquals(1, broadcasts.get(1).getIntExtra("status", 0));
        assertEquals(1, server.requests.size());
    }

    @Test
    public void badOrMissingPackageClearsWwwAndFails() throws Exception {
        // lb's www exists before the junk package arrives, so the test sees a failed unpack remove
        // it.
        app("lb/www").mkdirs();
        StreamAppLauncher s = new StreamAppLauncher(context);
        s.scheduleDownload("lb", serve("b.wgt", "junk".getBytes()), 1, "nm");
        s.scheduleDownload("lc", server.url("none.wgt"), 1, "nm");
        waitFor(() -> broadcasts.size() == 2);
        // The junk package and the 404 package both end with status 2.
        assertEquals(2, broadcasts.get(0).getIntExtra("status", 0));
        assertEquals(2, broadcasts.get(1).getIntExtra("status", 0));
        assertFalse(app("lb/www").exists());
    }

    @Test
    public void cancelReprioritisesPendingTask() throws Exception {
        // With this flag set, the task is still findable by findPendingTask right after
        // scheduling, so cancelDownload can be seen changing its priority from 1 to 7 rather than
        // removing it.
        BaseInfo.sLoadingLaunchePage = true;
        String url = server.url("c.wgt");
        StreamAppLauncher s = new StreamAppLauncher(context);
        s.scheduleDownload("ld", url, 1, "nm");
        s.cancelDownload(url, 7);
        assertEquals(7, DownloadTaskManager.getInstance().findPendingTask(url).getPriority());
    }

    @Test
    public void preloadLaunchesSilentlyWithShortcut() throws Exception {
        BaseInfo.sForQihooHelper = true;
        serveIcon("le");
        new StreamAppLauncher(context).scheduleDownload("le",
                serve("e.wgt", zip("manifest.json", "{\"name\":\"Demo\"}")), 1, "StreamAppUpdataPreload ");
        ShortcutManager sm = context.getSystemService(ShortcutManager.class);
        waitFor(() -> !sm.getPinnedShortcuts().isEmpty());
        assertEquals("Demo", sm.getPinnedShortcuts().get(0).getShortLabel().toString());
        assertNotNull(context.getPackageManager().resolveActivity(sm.getPinnedShortcuts().get(0).getIntent(), 0));
        // The launch type is stored in the "pdr" bundle under the app id followed by "LAUNCHTYPE".
        assertEquals("silent", SP.getBundleData("pdr", "leLAUNCHTYPE"));
    }
}
