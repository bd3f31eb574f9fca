/*
 * Runs the runtime end to end inside Robolectric. It points the static BaseInfo app roots at a
 * fresh temp folder and serves the app folder over a local StreamFileServer. Then, on one activity
 * and in this order, it calls the plug-ins, downloads the stream app and downloads the rest zip. A
 * receiver on the download-finish action collects every broadcast into the broadcasts list, which
 * waitForBroadcast polls. idle lets real time pass for the background downloads and then runs the
 * main looper, where Robolectric delivers broadcasts and posted work.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Environment;
import android.os.Looper;

import app.download.AppStreamTaskManager;
import app.streamdownload.DownloadManager;

import io.dcloud.HostEntryActivity;
import io.dcloud.common.adapter.ui.HostWebview;
import io.dcloud.common.core.HostMgr;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.XmlUtil;
import io.dcloud.streamserver.StreamFileServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part, and no more: sets the runtime's folders, serves a stream app from a folder on
 * 127.0.0.1, calls the plug-ins named in dcloud_properties.xml with the webview stand-in, runs the
 * stream app download and the web app's rest download, and prints what came back.
 * -Dexample.app=FOLDER and -Dexample.appid=ID name another app (default: examples/sample, "sample").
 */
@RunWith(RobolectricTestRunner.class)
public class StreamAppExample {
    /**
     * Every download-finish intent received so far, in arrival order. It is never cleared, so a
     * later waitForBroadcast also matches types that arrived in an earlier phase.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Test
    public void run() throws Exception {
        File appDir = new File(System.getProperty("example.app", "examples/sample"));
        String appid = System.getProperty("example.appid", "sample");
        // A new temp folder each run, so no file left by an earlier run is found on disk and taken
        // as already downloaded.
        File run = Files.createTempDirectory("example").toFile();
        // StorageUtils.isSDCardPresent accepts only MEDIA_MOUNTED, so the state is set before any
        // download is scheduled.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The trailing '/' is needed because AppidUtils appends the appid with no separator: for a
        // run folder /tmp/example1 and appid "sample", the app folder is
        // /tmp/example1/apps/sample.
        BaseInfo.sBaseFsAppsPath = run + "/apps/";
        // Both roots are the same, so an app's downloaded zips and JSON sit in its app folder and
        // its www folder sits inside that folder.
        BaseInfo.sCacheFsAppsPath = BaseInfo.sBaseFsAppsPath;
        StreamFileServer server = new StreamFileServer(appDir);
        System.out.println("== serving " + appDir + " at " + server.url(""));

        // setup() takes the activity through create, start and resume, so it can register
        // receivers and give out system services.
        Activity activity = Robolectric.buildActivity(HostEntryActivity.class).setup().get();
        // Listens on the same action that AppStreamUtils.getDownloadFinishAction builds,
        // <package>.streamdownload.downloadfinish; missing extras print as null or -1.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                broadcasts.add(i);
                System.out.println("broadcast: flag=" + i.getStringExtra("flag") + " type=" + i.getIntExtra("type", -1)
                        + " status=" + i.getIntExtra("status", -1) + " appid=" + i.getStringExtra("appid")
                        + " file=" + i.getStringExtra("file"));
            }
        }, new IntentFilter(activity.getPackageName() + ".streamdownload.downloadfinish"), Context.RECEIVER_EXPORTED);

        HostWebview webview = new HostWebview(activity);
        callFeature(activity, webview, "NativeBridge", "getVersion", new JSONArray().put("cbVersion"));
        // The JSON text carries the three fields of io.dcloud.http.Data.
        callFeature(activity, webview, "PaymentHelper", "KpzPaySync", new JSONArray().put("cbPay")
                .put("{\"mOrderInfo\":\"order-1\",\"mSign\":\"sig\",\"mSignType\":\"SHA256\"}"));
        // idle(0) does not wait; it only runs the work the plug-ins posted to the main looper,
        // such as a toast.
        idle(0);
        // Prints null when no toast was shown.
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        System.out.println("== stream app " + appid + ", launched silently once its main page is ready");
        // Set together with pendingLaunchAppIds, as
        // AppStreamTest.silentLaunchNamesAppMakesShortcutAndFetchesRest does, which leads to the
        // "silent" launch type and the pinned shortcut printed below.
        BaseInfo.sForQihooHelper = true;
        DataInterface.sIconBaseUrl = server.url("icons/");
        AppStreamTaskManager streams = new AppStreamTaskManager(activity);
        // Queued before setCurrentApp starts the download, so the appid is already pending when
        // its main page becomes ready.
        streams.pendingLaunchAppIds.add(appid);
        streams.setCurrentApp(appid, server.url("appstream.json"), "");
        // In AppStreamTest's logs, type 5 is always the last broadcast of a stream app.
        waitForBroadcast(5);
        // The test waits for the pinned shortcut separately from type 5, so the shortcut can come
        // later; this extra idle gives it time.
        idle(500);
        for (ShortcutInfo s : activity.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            System.out.println("shortcut: " + s.getShortLabel() + " (launch type " + SP.getBundleData("pdr", appid + "LAUNCHTYPE") + ")");
        }

        System.out.println("== rest zip of " + appid);
        // Passed as the IMgr, so every processEvent the DownloadManager makes is recorded in
        // host.events and printed below.
        HostMgr host = new HostMgr();
        // The constructor registers the receiver before startDownload schedules the zip, so the
        // finish broadcast cannot arrive before anyone listens.
        new DownloadManager(activity, host, appid, server.url("wap2app__rest.zip")).startDownload();
        // startDownload passes 0 as the second argument of scheduleFileDownload; this waits for a
        // broadcast whose type extra is 0.
        waitForBroadcast(0);
        idle(500);
        System.out.println("host events: " + host.events);

        System.out.println("== JS callbacks the page got");
        webview.scripts.forEach(System.out::println);
        System.out.println("== files in www");
        File www = new File(BaseInfo.sCacheFsAppsPath + appid + "/www");
        // try-with-resources closes the walk's directory handles. Files.walk throws when www does
        // not exist, for example when no download succeeded.
        try (Stream<java.nio.file.Path> files = Files.walk(www.toPath())) {
            files.filter(Files::isRegularFile).forEach(p -> System.out.println(www.toPath().relativize(p)));
        }
        server.stop();
    }

    /** Makes the plug-in that dcloud_properties.xml names for the feature and calls its method. */
    private static void callFeature(Activity activity, HostWebview webview, String feature, String method, JSONArray args) throws Exception {
        // The asset is parsed again on every call.
        XmlUtil.DHNode root = XmlUtil.XML_Parser(activity.getAssets().open("data/dcloud_properties.xml"));
        // Every feature node whose name matches is instantiated and called; when none matches,
        // nothing is called and nothing is printed.
        for (XmlUtil.DHNode node : XmlUtil.getElements(XmlUtil.getElement(root, "features"), "feature")) {
            if (feature.equals(XmlUtil.getAttributeValue(node, "name"))) {
                // The plug-in class needs a public no-argument constructor. A new instance is made
                // per call, so plug-in state survives only in static fields.
                Object plugin = Class.forName(XmlUtil.getAttributeValue(node, "value")).getDeclaredConstructor().newInstance();
                // Reflection exceptions propagate to the test. An exception thrown by the plug-in
                // arrives wrapped in InvocationTargetException.
                plugin.getClass().getMethod(method, io.dcloud.common.DHInterface.IWebview.class, JSONArray.class)
                        .invoke(plugin, webview, args);
                System.out.println("called " + feature + "." + method + args);
            }
        }
    }

    private void waitForBroadcast(int type) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s named in the message below.
        for (int i = 0; i < 200; i++) {
            idle(50);
            // Each round scans all broadcasts, including those from earlier phases.
            for (Intent b : new ArrayList<Intent>(broadcasts)) {
                if (b.getIntExtra("type", -1) == type) {
                    return;
                }
            }
        }
        // A timeout only prints; the run goes on.
        System.out.println("(no broadcast of type " + type + " within 10 s)");
    }

    private static void idle(long millis) throws InterruptedException {
        // The sleep is real time, so download threads outside the looper can make progress before
        // the queued main-looper work runs.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
