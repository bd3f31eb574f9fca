/*
 * Resets shared runtime state before each download test and gives subclasses helpers to stage
 * content and await results. Static path settings in BaseInfo are pointed at the temporary folder.
 * The DownloadTaskManager and DownloadRecordStore singletons are cleared so no task or record
 * carries over, and the server is stopped after each test. A subclass stages content with serve,
 * zip or serveIcon, starts work, then polls with waitFor and picks collected broadcasts with
 * ofType.
 */
package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import app.base.db.DownloadRecordStore;
import app.download.DownloadTaskManager;

import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamserver.StreamFileServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runtime folders in a temporary folder, a file server on 127.0.0.1 over served/, and the
 * download-finish broadcasts collected in order.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DownloadTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected Context context;
    protected File served;
    protected StreamFileServer server;
    protected final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUpBase() throws Exception {
        // Sets external storage to mounted for code that checks the state before writing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BaseInfo.sBaseFsAppsPath = tmp.getRoot() + "/apps/";
        // The cache apps path is deliberately the same folder as the base apps path.
        BaseInfo.sCacheFsAppsPath = BaseInfo.sBaseFsAppsPath;
        BaseInfo.sBaseWap2AppTemplatePath = tmp.getRoot() + "/template/";
        DownloadTaskManager.instance = null;
        // instance is private, so reflection is needed to clear it; setAccessible must come before
        // set.
        Field store = DownloadRecordStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        context = RuntimeEnvironment.getApplication();
        // The receiver runs on the main looper, so broadcasts are collected only while that looper
        // is idled, as waitFor does.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(context.getPackageName() + ".streamdownload.downloadfinish"), Context.RECEIVER_EXPORTED);
        served = tmp.newFolder("served");
        // A new server per test over served; URLs come from server.url(path).
        server = new StreamFileServer(served);
    }

    @After
    public void tearDownBase() {
        // Stopped after every test, since setUpBase starts a new one each time.
        server.stop();
    }

    /** Puts a file on the server and returns its URL. */
    protected String serve(String path, byte[] content) throws Exception {
        // path is relative to served and may include folders, which are created; an existing file
        // is overwritten.
        File f = new File(served, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return server.url(path);
    }

    /** A zip of (name, content) pairs. */
    protected static byte[] zip(String... nameContentPairs) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, so the bytes are taken only after
        // the try block.
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            // Arguments alternate name and content; an odd count throws at the missing content.
            // Content bytes use the platform default charset.
            for (int i = 0; i < nameContentPairs.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameContentPairs[i]));
                z.write(nameContentPairs[i + 1].getBytes());
            }
        }
        return b.toByteArray();
    }

    /** Serves a small PNG as the appid's icon and points DataInterface's icon URL at the server. */
    protected void serveIcon(String appid) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 RGB image, all black as created, encoded as PNG by ImageIO on the JVM.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        serve("icons/" + appid + ".png", png.toByteArray());
        // The base URL points at the icons folder, where the icon is served as <appid>.png.
        DataInterface.sIconBaseUrl = server.url("icons/");
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make the 10 s limit; each round idles the main looper so posted
        // callbacks and broadcasts run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a condition met in the final round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The broadcasts of one type, in order. */
    protected List<Intent> ofType(int type) {
        List<Intent> list = new ArrayList<Intent>();
        // A copy is iterated, so the loop never sees the list change under it.
        for (Intent i : new ArrayList<Intent>(broadcasts)) {
            // An intent without a type extra reads as -1 and matches only ofType(-1).
            if (i.getIntExtra("type", -1) == type) {
                list.add(i);
            }
        }
        return list;
    }
}
