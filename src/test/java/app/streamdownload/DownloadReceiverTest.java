/*
 * Checks how DownloadManager and its downloadReceiver handle stream-download finish broadcasts for
 * app1. Covered cases are a rest zip unpacked into apps/app1/www and reported to HostMgr and to
 * the sys-event listeners, a failure dialog with retry and exit, the Sitemap and direct_page
 * flags, and broadcasts for other or completed apps. open builds a fresh activity and manager for
 * each test. mgr.events and sysEvents record what the manager tells the host, and send runs the
 * main looper so the receiver has acted before the next assertion.
 */
package app.streamdownload;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import io.dcloud.HostEntryActivity;
import io.dcloud.common.core.HostMgr;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.AppStreamUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import testsupport.DownloadTestBase;

public class DownloadReceiverTest extends DownloadTestBase {
    HostMgr mgr = new HostMgr();
    List<Object> sysEvents = new ArrayList<>();
    Activity activity;
    DownloadManager dm;
    File www;
    /**
     * send, viaActivity and the manager's receiver must all use this exact action.
     */
    static final String ACTION = "com.cnoft.mtchain.streamdownload.downloadfinish";

    void open(String url) {
        activity = Robolectric.buildActivity(HostEntryActivity.class).setup().get();
        dm = new DownloadManager(activity, mgr, "app1", url);
        dm.sysEventListeners.add((t, a) -> sysEvents.add(t));
        www = new File(tmp.getRoot(), "apps/app1/www");
    }

    /** Android hands an activity's receiver the activity; Robolectric its ContextImpl: forward. */
    void viaActivity() {
        // Unregistering first means each broadcast reaches downloadReceiver once, through the
        // forwarder with the activity as its context.
        activity.unregisterReceiver(dm.downloadReceiver);
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                dm.downloadReceiver.onReceive(activity, i);
            }
        }, new IntentFilter(ACTION), Context.RECEIVER_EXPORTED);
    }

    /** A failed finish broadcast, as the engine sends it. */
    void send(String appid, String flag, String file) {
        activity.sendBroadcast(new Intent(ACTION)
                .putExtra("appid", appid).putExtra("flag", flag).putExtra("file", file).putExtra("status", 2));
        idle();
    }

    void idle() {
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void restZipUnpacksIntoWwwAndTellsHost() throws Exception {
        open(serve("rest.zip", zip("index.html", "i", "js/a.js", "a")));
        dm.startDownload();
        waitFor(() -> !sysEvents.isEmpty());
        assertTrue(new File(www, "js/a.js").exists());
        assertTrue(BaseInfo.isWap2AppCompleted("app1"));
        // The downloaded wap2app__rest.zip beside www is removed once it is unpacked.
        assertFalse(new File(www.getParent(), "wap2app__rest.zip").exists());
        // A successful unpack sends AppMgr events 3, 4 and 5 in that order.
        assertEquals("[AppMgr 3, AppMgr 4, AppMgr 5]", mgr.events.toString());
        assertEquals("[onWebAppSrcUpZip]", sysEvents.toString());
        // The unregister throws, which shows the receiver already unregistered itself after
        // success.
        assertThrows(IllegalArgumentException.class, () -> activity.unregisterReceiver(dm.downloadReceiver));
    }

    @Test
    public void zipClimbingOutOfWwwUnpacksNothingAndOffersRetry() throws Exception {
        // One entry climbs out through "../", and the whole zip is rejected: neither a.txt nor
        // evil.txt is written.
        open(serve("rest.zip", zip("a.txt", "a", "../evil.txt", "e")));
        viaActivity();
        dm.startDownload();
        waitFor(() -> getLatestAlertDialog() != null);
        assertFalse(new File(www, "a.txt").exists());
        assertFalse(new File(www.getParent(), "evil.txt").exists());
        assertFalse(BaseInfo.isWap2AppCompleted("app1"));
        assertTrue(mgr.events.isEmpty());
    }

    @Test
    public void failureShowsOneDialogAndRetryFetchesAgain() throws Exception {
        open(server.url("rest.zip"));
        viaActivity();
        dm.startDownload();
        waitFor(() -> getLatestAlertDialog() != null);
        send("app1", "wap2app_src", null);
        send("", "wap2app_src", null);
        // Further failure broadcasts, including one with an empty appid, add no second dialog
        // while the first is showing.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // An empty body is served before the retry. The retry fetches again, making two requests,
        // closes the first dialog and shows a second one.
        serve("rest.zip", new byte[0]);
        getLatestAlertDialog().getButton(BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertEquals(2, server.requests.size());
    }

    @Test
    public void exitAndBackSendWindowEvent20() {
        open(server.url("rest.zip"));
        viaActivity();
        send("app1", "wap2app_src", null);
        getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        // The positive button sends WindowMgr event 20, and the back key sends the same event.
        assertEquals("[WindowMgr 20]", mgr.events.toString());
        send("app1", "wap2app_src", null);
        getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("[WindowMgr 20, WindowMgr 20]", mgr.events.toString());
    }

    @Test
    public void sitemapResetsStateAndTellsWindow() {
        open("x");
        dm.downloadState.failed = true;
        dm.sitemapPending = true;
        send("app1", "Sitemap", null);
        // A Sitemap broadcast clears both flags and sends WindowMgr event 49.
        assertFalse(dm.downloadState.failed || dm.sitemapPending);
        assertEquals("[WindowMgr 49]", mgr.events.toString());
    }

    @Test
    public void directPageWithoutManifestAnnouncesIndexAndDownloads() throws Exception {
        open(serve("rest.zip", zip("manifest.json", "{}")));
        send("app1", "direct_page_progressed", null);
        assertEquals("StreamDownloadWap2appIndex", broadcasts.get(1).getStringExtra("flag"));
        waitFor(() -> new File(www, "manifest.json").exists());
    }

    @Test
    public void ignoresOtherAppsAndFailuresOfCompleteApp() throws Exception {
        open(server.url("rest.zip"));
        viaActivity();
        send("other", "Sitemap", null);
        // An empty appid with a file under another app's folder is ignored as well.
        send("", "Sitemap", tmp.getRoot() + "/apps/other/x.zip");
        assertTrue(mgr.events.isEmpty());
        AppStreamUtils.createCompletedFile("app1");
        send("app1", "wap2app_src", null);
        // With the completed marker in place, a failure broadcast for app1 opens no dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
