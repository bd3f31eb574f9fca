/*
 * Checks WgtUpdateTask, which applies a full package (.wgt, last argument 0) or an incremental one
 * (.wgtu, 1) to apps/u/www and announces each update with an appupdate broadcast carrying the app
 * id. A receiver registered before each test collects those ids in updated, and tests poll that
 * list instead of sleeping. Running app ids sit in AppActivityMgr's shared set, which is emptied
 * after each test so a running app does not block later tests.
 */
package app.download;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.dcloud.common.util.Md5Utils;
import io.dcloud.multiprocess.AppActivityMgr;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testsupport.DownloadTestBase;

public class WgtUpdateTaskTest extends DownloadTestBase {
    final List<String> updated = new ArrayList<>();

    @Before
    public void listen() {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                updated.add(i.getStringExtra("appid"));
            }
        }, new IntentFilter(context.getPackageName() + ".streamdownload.appupdate"), Context.RECEIVER_EXPORTED);
    }

    @After
    public void reset() {
        AppActivityMgr.getInstance(context).runningAppIds.clear();
    }

    File www(String name) {
        // www is created on every call so tests can create files in it directly; a name starting
        // with "../" reaches apps/u.
        new File(tmp.getRoot(), "apps/u/www").mkdirs();
        return new File(tmp.getRoot(), "apps/u/www/" + name);
    }

    @Test
    public void fullUpdateReplacesWww() throws Exception {
        www("old.html").createNewFile();
        new WgtUpdateTask(context, "u", serve("u.wgt", zip("index.html", "v2")), 0).checkAndDownload();
        waitFor(() -> updated.contains("u"));
        assertTrue(www("index.html").exists());
        assertFalse(www("old.html").exists());
    }

    @Test
    public void incrementalUpdateRemovesListedFilesOnlyInsideWww() throws Exception {
        www("keep.html").createNewFile();
        www("old.html").createNewFile();
        // out.txt sits in apps/u beside www, and the update lists it for removal through "../".
        www("../out.txt").createNewFile();
        String xml = "<update appid=\"u\"><remove><item path=\"old.html\"/><item path=\"../out.txt\"/></remove></update>";
        new WgtUpdateTask(context, "u", serve("u.wgtu", zip("update.xml", xml, "www/new.html", "n")), 1).checkAndDownload();
        waitFor(() -> updated.contains("u"));
        assertTrue(www("keep.html").exists());
        assertTrue(www("new.html").exists());
        assertFalse(www("old.html").exists());
        // Removal stays inside www: old.html goes, ../out.txt stays, keep.html is untouched, and
        // new.html comes from the zip's www/ entry.
        assertTrue(www("../out.txt").exists());
    }

    @Test
    public void runningAppWaitsThenFileOnDiskInstallsWithoutRequest() throws Exception {
        String url = server.url("u.wgt");
        // The package is already on disk in apps/u, named from the URL's MD5 followed by
        // "_update.wgt", and nothing is served at the URL.
        Files.write(www("../" + Md5Utils.md5(url) + "_update.wgt").toPath(), zip("index.html", "v2"));
        AppActivityMgr.getInstance(context).runningAppIds.add("u");
        new WgtUpdateTask(context, "u", url, 0).checkAndDownload();
        // While u is listed as running, the update is not applied.
        assertFalse(www("index.html").exists());
        AppActivityMgr.getInstance(context).runningAppIds.clear();
        new WgtUpdateTask(context, "u", url, 0).checkAndDownload();
        waitFor(() -> updated.contains("u"));
        assertTrue(www("index.html").exists());
        // The second run installs from the file on disk and makes no request.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void failedDownloadOrBadPackageKeepsWww() throws Exception {
        www("keep.html").createNewFile();
        new WgtUpdateTask(context, "u", server.url("none.wgt"), 0).checkAndDownload();
        // A 404 download sends no appupdate broadcast, so the test waits for the running tasks to
        // drain.
        waitFor(() -> DownloadTaskManager.getInstance().runningTasks.isEmpty());
        new WgtUpdateTask(context, "u", serve("bad.wgtu", "junk".getBytes()), 1).checkAndDownload();
        waitFor(() -> updated.contains("u"));
        // The bad .wgtu still broadcasts once, and the failed download added nothing before it.
        assertEquals(1, updated.size());
        new WgtUpdateTask(context, "u", serve("bad.wgt", "junk".getBytes()), 0).checkAndDownload();
        waitFor(() -> updated.size() == 2);
        assertTrue(www("keep.html").exists());
    }
}
