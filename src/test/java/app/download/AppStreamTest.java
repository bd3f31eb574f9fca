/*
 * Drives AppStreamTaskManager against the local server from DownloadTestBase, mostly by logging
 * the finish broadcasts as "type:status". Files under "s/" are served with their own name as
 * content. Apps are started either from a served JSON (start) or from a JSON already in the app
 * folder (local plus resumeDownload). The last two tests check parseAppJson and the DownloadGroup,
 * DownloadItem and DownloadFile state rules directly. Static BaseInfo and StringConst settings are
 * reset after each test.
 */
package app.download;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ShortcutManager;

import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamserver.StreamFileServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testsupport.DownloadTestBase;

/** Stream app JSON, pages, zips, wap2app index and silent launch against the local server. */
public class AppStreamTest extends DownloadTestBase {
    static final String A = "a1";
    /**
     * Single quotes and "U/" are rewritten by json(), so "U/s/b.js" becomes server.url("")
     * followed by s/b.js.
     */
    static final String PAGE2 = "{'name':'p2','key':'k2','files':[{'url':'U/s/b.js','path':'b.js'},{'url':'U/s/c.js','path':'c.js'}]}";
    AppStreamTaskManager m;

    @Before
    public void up() throws Exception {
        m = new AppStreamTaskManager(context);
        for (String f : new String[] {"index.html", "b.js", "c.js"}) serve("s/" + f, f.getBytes());
        serve("s/manifest.json", "{\"name\":\"Demo App\"}".getBytes());
    }

    @After
    public void down() {
        // These are static and shared by every test, so they are reset after each one.
        BaseInfo.sLoadingLaunchePage = BaseInfo.sForQihooHelper = false;
        BaseInfo.sWap2AppAppids.clear();
        StringConst.BACKUP_HOSTS.clear();
    }

    String json(String s) {
        // Only the quotes and the leading "U/" are replaced.
        return s.replace('\'', '"').replace("U/", server.url(""));
    }

    /** Main page: index.html, manifest.json and the given fields. */
    String app(String main, String pages) {
        // main is inserted before "files", so it must end with a comma, as in
        // "'label':'U/s/index.zip',".
        return json("{'name':'Demo','main':{'name':'index','ready':true," + main
                + "'files':[{'url':'U/s/index.html','path':'index.html'},{'url':'U/s/manifest.json','path':'manifest.json'}]},'pages':[" + pages + "]}");
    }

    void start(String appid, String json) throws Exception {
        // serve returns the URL of the served JSON. For appid "a1" the request path is "/a1.json",
        // as checked in server.requests.
        m.setCurrentApp(appid, serve(appid + ".json", json.getBytes()), "");
    }

    void local(String json) throws Exception {
        // mkdirs on www also creates the app folder that the JSON is written into.
        www(A, "").mkdirs();
        Files.write(new File(AppStreamUtils.getJsonFilePath(A)).toPath(), json.getBytes());
    }

    String log() {
        String s = "";
        // For example "2:1 4:1 5:1" means type 2 with status 1, then type 4, then type 5.
        for (Intent i : broadcasts) s += " " + i.getIntExtra("type", 0) + ":" + i.getIntExtra("status", 0);
        return s.trim();
    }

    File www(String appid, String f) {
        return new File(AppidUtils.getWWWFilePathByAppid(appid), f);
    }

    boolean complete(String appid) {
        // The same marker that AppStreamUtils.createCompletedFile writes.
        return new File(AppidUtils.getAppFilePathByAppid(appid), ".complete").exists();
    }

    @Test
    public void mainPageOnlyApp() throws Exception {
        start(A, app("", ""));
        waitFor(() -> !ofType(5).isEmpty());
        // Across these logs, type 2 comes with the JSON, 4 with the main page, 3 with PAGE2 and 5
        // last.
        assertEquals("2:1 4:1 5:1", log());
        assertTrue(www(A, "index.html").exists() && www(A, "manifest.json").exists() && complete(A));
    }

    @Test
    public void labelFetchesAndUnpacksIndexZipFirst() throws Exception {
        serve("s/index.zip", zip("index.html", "i", "manifest.json", "m"));
        start(A, app("'label':'U/s/index.zip',", ""));
        waitFor(() -> !ofType(5).isEmpty());
        assertEquals("2:1 4:1 5:1", log());
        // With a label, the main page comes from index.zip, and its index.html and manifest.json
        // are not requested one by one.
        assertEquals("[/a1.json, /s/index.zip]", server.requests.toString());
        assertTrue(www(A, "manifest.json").exists());
    }

    @Test
    public void signatureGetsIdleZipAndBaseUrlPagesZip() throws Exception {
        serve("s/idle.zip", zip("i.html", "i"));
        serve("s/pages.zip", zip("p.html", "p"));
        start("sig", app("'signature':'U/s/idle.zip',", ""));
        // A signature is reported with type 7, and a base_url further down with type 6.
        waitFor(() -> !ofType(7).isEmpty());
        assertTrue(www("sig", "i.html").exists() && complete("sig"));
        start("base", app("'base_url':'U/s/pages.zip',", ""));
        waitFor(() -> !ofType(6).isEmpty());
        assertTrue(ofType(6).get(0).getIntExtra("status", 0) == 1 && www("base", "p.html").exists());
    }

    @Test
    public void failuresBroadcastStatus2() throws Exception {
        // Answers 500 with no body, for use as a failing URL.
        server.server.createContext("/bad", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        local("{not json");
        // Pointing the manifest at /bad makes one main-page file fail, giving 4:2 and then 5:2.
        start(A, app("", "").replace("s/manifest.json\"", "bad\""));
        waitFor(() -> !ofType(5).isEmpty());
        // the unreadable JSON was deleted and fetched again
        assertEquals("2:1 4:2 5:2", log());
        broadcasts.clear();
        start("lab", app("'label':'U/bad',", ""));
        // A failing label zip gives 2:1 and then 4:2.
        waitFor(() -> broadcasts.size() == 2);
        // A JSON URL that is not served gives only 2:2.
        m.setCurrentApp("nojson", server.url("none.json"), "");
        waitFor(() -> broadcasts.size() == 3);
        assertEquals("2:1 4:2 2:2", log());
    }

    @Test
    public void wap2appIndexTriesBackupHostThenFails() throws Exception {
        StreamFileServer b = new StreamFileServer(tmp.newFolder("b"));
        try {
            BaseInfo.sWap2AppAppids.add("w");
            // Maps host b to the main server, so a failed fetch from b is retried there.
            StringConst.BACKUP_HOSTS.put("127.0.0.1:" + b.server.getAddress().getPort(),
                    "127.0.0.1:" + server.server.getAddress().getPort());
            serve("w.zip", zip("index.html", "i"));
            m.setCurrentApp("w", "", b.url("w.zip"));
            waitFor(() -> !broadcasts.isEmpty());
            // b saw the first request, and the backup host then served the zip.
            assertEquals("[/w.zip] 8:1", b.requests + " " + log());
            assertTrue(www("w", "index.html").exists());
            // The main server has no backup entry, so the failed fetch is reported as 8:3.
            m.setCurrentApp("w", "", server.url("none.zip"));
            waitFor(() -> broadcasts.size() == 2);
            assertEquals("8:1 8:3", log());
        } finally {
            b.stop();
        }
    }

    @Test
    public void silentLaunchNamesAppMakesShortcutAndFetchesRest() throws Exception {
        // Saved so it can be restored once serveIcon has changed it.
        String base = DataInterface.sIconBaseUrl;
        serveIcon(A);
        BaseInfo.sForQihooHelper = true;
        m.pendingLaunchAppIds.add(A);
        start(A, app("", PAGE2));
        ShortcutManager sm = context.getSystemService(ShortcutManager.class);
        // The shortcut can appear after type 5, so both are awaited.
        waitFor(() -> !ofType(5).isEmpty() && !sm.getPinnedShortcuts().isEmpty());
        DataInterface.sIconBaseUrl = base;
        assertEquals("2:1 4:1 3:1 5:1", log());
        assertEquals("silent", SP.getBundleData("pdr", A + "LAUNCHTYPE"));
        assertEquals("Demo App", sm.getPinnedShortcuts().get(0).getShortLabel());
        // The shortcut's intent must resolve to an activity of this package.
        assertNotNull(context.getPackageManager().resolveActivity(sm.getPinnedShortcuts().get(0).getIntent(), 0));
        // c.js belongs to PAGE2, which is fetched after the main page.
        assertTrue(www(A, "c.js").exists());
    }

    @Test
    public void resumeFetchesOnlyWhatIsMissingThenReportsAtOnce() throws Exception {
        local(app("", PAGE2));
        // b.js exists, so only c.js is missing.
        for (String f : new String[] {"index.html", "manifest.json", "b.js"}) Files.write(www(A, f).toPath(), f.getBytes());
        m.resumeDownload(A);
        waitFor(() -> !ofType(5).isEmpty());
        // There is no 2 or 4 because the JSON and the main page are already on disk.
        assertEquals("3:1 5:1", log());
        assertEquals("[/s/c.js]", server.requests.toString());
        broadcasts.clear();
        // Everything is on disk now, so only 5:1 is sent and no new request is made.
        m.resumeDownload(A);
        waitFor(() -> !broadcasts.isEmpty());
        assertEquals("5:1", log());
        assertEquals(1, server.requests.size());
    }

    @Test
    public void switchingAppsLowersAndRemoveDropsPendingTasks() throws Exception {
        // While this is set, tasks stay in pendingTasks, where the assertions below read them.
        BaseInfo.sLoadingLaunchePage = true;
        local(app("", PAGE2));
        m.resumeDownload(A);
        m.setCurrentApp("b", server.url("b.json"), "");
        List<FileDownloadTask> p = DownloadTaskManager.getInstance().pendingTasks;
        String s = "";
        for (FileDownloadTask t : p) s += t.getPriority() + " ";
        // a1 has two pending tasks and b one, its JSON. After removeAppTask(A) only b's JSON
        // remains.
        assertEquals("200 200 0 ", s);
        m.removeAppTask(A);
        assertEquals(1, p.size());
        assertEquals(server.url("b.json"), p.get(0).getUrl());
    }

    @Test
    public void jsonArrivingAfterAnotherAppBecameCurrentIsUsedForItsOwnApp() throws Exception {
        BaseInfo.sLoadingLaunchePage = true;
        start("b", app("", ""));
        local(json("{'name':'A','main':{'name':'index','files':[{'url':'U/s/c.js','path':'c.js'}]},'pages':[]}"));
        // a1 is made current after b's JSON was scheduled; once dispatched, b's files still land
        // in b's folder.
        m.resumeDownload(A);
        BaseInfo.sLoadingLaunchePage = false;
        DownloadTaskManager.getInstance().dispatchTasks();
        waitFor(() -> complete("b"));
        assertTrue(www("b", "index.html").exists());
    }

    @Test
    public void parsesAppJson() throws Exception {
        // Every page field is given a value, so each parsed value can be checked.
        local(json("{'name':'Demo','main':{'name':'index','path':'index.html','key':'k1','label':'L','base_url':'B',"
                + "'signature':'S','priority':3,'ready':true,'depends':['k2'],'files':[{'url':'u','path':'a.js'}]},'pages':[" + PAGE2 + "]}"));
        DownloadGroup g = AppStreamUtils.parseAppJson(AppStreamUtils.getJsonFilePath(A), A);
        DownloadItem main = g.getMainFile(), p = g.getFiles().get(0);
        DownloadFile f = main.getItems().get(0);
        assertEquals("Demo a1 index k1 L B S 3 true", String.join(" ", g.getAppName(), g.getAppId(), main.getName(),
                main.getKey(), main.getLabel(), main.getBaseUrl(), main.getSignature(), "" + main.getPriority(), "" + main.isReady()));
        assertEquals(www(A, "index.html").getPath(), main.getFilePath());
        assertEquals(www(A, "a.js").getPath() + " u", f.getFilePath() + " " + f.getUrl());
        assertTrue(main == f.getOwner() && g == p.getGroup());
        assertEquals(p, main.getDependencies().get(0));
        assertEquals("1 false 2", p.getPriority() + " " + p.isReady() + " " + p.getItems().size());
        // No "main" key, so parsing returns null.
        local("{'pages':[]}");
        assertNull(AppStreamUtils.parseAppJson(AppStreamUtils.getJsonFilePath(A), A));
    }

    @Test
    public void stateRules() throws Exception {
        DownloadGroup g = new DownloadGroup("n", A);
        DownloadItem main = new DownloadItem("m", "m", A), p = new DownloadItem("p", "p", A);
        DownloadFile f = new DownloadFile("u1", "f.js", A), h = new DownloadFile("u2", "h.js", A);
        main.addItem(f);
        p.addItem(h);
        g.setMainFile(main);
        g.addFile(p);
        assertTrue(new DownloadItem("e", "e", A).updateState(false)); // no files: ready
        assertTrue(f.updateStatus(3)); // a 404 counts as done
        assertFalse(f.updateStatus(1));
        assertTrue(main.updateState(false));
        assertFalse(g.updateState(false)); // a page still pending keeps state 0
        assertTrue(h.updateStatus(2) && p.updateState(false) && g.updateState(false));
        // The main page is done and the other page failed, so the group's state is 2.
        assertEquals(2, g.getState());
        www(A, "").mkdirs();
        www(A, "h.js").createNewFile();
        assertTrue(g.updateState(true)); // a failed file found on disk is raised, f (not on disk) stays done
        // h.js was found on disk, so the group's state is raised to 1.
        assertEquals(1, g.getState());
        f.updateStatus(2);
        main.updateState(false);
        g.updateState(false);
        assertEquals(2, g.getState()); // a failed main page wins
    }
}
