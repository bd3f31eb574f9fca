/*
 * Drives FileTaskManager.scheduleFileDownload against local HTTP servers and checks the finish
 * broadcasts and the files each scenario leaves on disk. Every target file lives under the
 * temporary root's apps/x folder through path. got folds the collected broadcasts into one sorted
 * "name:status" string with a count, so assertions do not depend on completion order. Tests share
 * the base class's server, broadcasts list and waitFor polling, plus the queue held by
 * DownloadTaskManager.getInstance. BACKUP_HOSTS is static, so it is emptied after each test.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import app.base.db.DownloadRecord;
import app.base.db.DownloadRecordStore;

import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;

import testsupport.DownloadTestBase;

public class FileDownloadTest extends DownloadTestBase {
    @After
    public void clearHosts() {
        // The mapping added in unknownHostRetriesOnBackupHost would otherwise stay in place for
        // every later test.
        StringConst.BACKUP_HOSTS.clear();
    }

    String path(String name) {
        // With name "" this yields the folder itself with a trailing slash; got strips that prefix
        // from file extras, and resumesPartialFile passes it to mkdirs.
        return tmp.getRoot() + "/apps/x/" + name;
    }

    byte[] read(String name) throws Exception {
        return Files.readAllBytes(new File(path(name)).toPath());
    }

    void get(String url, int priority, String name, String type) {
        // A new FileTaskManager per call still feeds the same pending and running queues, as the
        // queue test reads them from DownloadTaskManager.getInstance.
        new FileTaskManager(context).scheduleFileDownload(url, priority, path(name), type);
    }

    /** Each broadcast as "name:status", sorted. */
    String got() {
        TreeSet<String> set = new TreeSet<String>();
        for (Intent i : broadcasts) {
            // The prefix removal turns ".../apps/x/a" into "a", and a missing status reads as 0.
            // The TreeSet sorts and drops duplicates, so the "#" count from broadcasts.size() is
            // what exposes a repeated broadcast.
            set.add(i.getStringExtra("file").replace(path(""), "") + ":" + i.getIntExtra("status", 0));
        }
        return String.join(" ", set) + " #" + broadcasts.size();
    }

    @Test
    public void downloadsEachFileOnceAndReportsExistingFileAtOnce() throws Exception {
        // 1 << 20 is 1,048,576 bytes; byte 7 is nonzero, so a file of the right length but all
        // zeros fails the comparison.
        byte[] big = new byte[1 << 20];
        big[7] = 7;
        get(serve("a", big), 2, "a", "t");
        get(serve("b", "hi".getBytes()), 1, "b", "t");
        waitFor(() -> broadcasts.size() >= 2);
        assertArrayEquals(big, read("a"));
        assertEquals("hi", new String(read("b")));
        // After the log is cleared, the last assertion proves that the third request for b, whose
        // file already exists, is answered by a broadcast with no HTTP request.
        server.requests.clear();
        get(server.url("b"), 1, "b", "t");
        waitFor(() -> broadcasts.size() >= 3);
        // Two names but three broadcasts: the set merges b's two "b:1" entries and the count still
        // shows both.
        assertEquals("a:1 b:1 #3", got());
        assertEquals("[]", server.requests.toString());
    }

    @Test
    public void queueStartsLowestValueFirstAtMostThreeAndCancelReorders() throws Exception {
        // first releases only /h0, and rest releases /h1 and /h2, so the test decides when a
        // running slot frees up.
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch rest = new CountDownLatch(1);
        HttpServer hold = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hold.setExecutor(Executors.newCachedThreadPool());
        hold.createContext("/", ex -> {
            try {
                (ex.getRequestURI().getPath().equals("/h0") ? first : rest).await();
            } catch (InterruptedException e) {
            }
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        hold.start();
        String h = "http://127.0.0.1:" + hold.getAddress().getPort() + "/h";
        String a = serve("a", new byte[9]);
        String b = serve("b", new byte[9]);
        String c = serve("c", new byte[9]);
        get(h + 0, 5, "h0", "t");
        get(h + 1, 5, "h1", "t");
        get(h + 2, 5, "h2", "t");
        get(a, 3, "a", "t");
        get(b, 2, "b", "t");
        get(c, 4, "c", "t");
        // Cancelling c with priority 1 does not drop it: three tasks stay pending and c is served
        // first, so cancelDownload here gives the pending task a new value.
        new FileTaskManager(context).cancelDownload(c, 1);
        assertEquals(3, DownloadTaskManager.getInstance().pendingTasks.size());
        first.countDown();
        waitFor(() -> broadcasts.size() >= 4);
        // Only the slot that h0 freed is in use, so the tasks run one at a time, lowest value
        // first: c (1), then b (2), then a (3).
        assertEquals("[/c, /b, /a]", server.requests.toString());
        rest.countDown();
        // Opening rest lets h1 and h2 end with 404, which brings the total to six; the hold server
        // is stopped only after that.
        waitFor(() -> broadcasts.size() >= 6);
        hold.stop(0);
        // The three 404 downloads end with status 3, and the served files with status 1.
        assertEquals("a:1 b:1 c:1 h0:3 h1:3 h2:3 #6", got());
    }

    @Test
    public void busyExecutorThreadsDoNotHoldBackPendingTask() throws Exception {
        // Each of the four tasks holds an executor thread until release opens; busy reaches zero
        // once all four have started.
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch busy = new CountDownLatch(4);
        for (int i = 0; i < 4; i++) {
            DownloadTaskManager.getInstance().executor.execute(() -> {
                busy.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            });
        }
        // The download is scheduled only after all four threads are taken, so it must start even
        // though they are busy.
        busy.await();
        get(serve("a", "hi".getBytes()), 1, "a", "t");
        // finally opens the latch even when waitFor fails, so the blocked tasks never outlive the
        // test.
        try {
            waitFor(() -> broadcasts.size() >= 1);
        } finally {
            release.countDown();
        }
        assertEquals("a:1 #1", got());
    }

    @Test
    public void downloadsStartedTogetherOnNewAppsFolderAllSucceed() throws Exception {
        String a = serve("a", "1".getBytes()), b = serve("b", "2".getBytes()), c = serve("c", "3".getBytes());
        for (int round = 0; round < 5; round++) {
            // Each round points sBaseFsAppsPath at a folder that does not exist yet, while the
            // target files still go to apps/x; the three downloads of the round start together.
            BaseInfo.sBaseFsAppsPath = tmp.getRoot() + "/new" + round + "/";
            get(a, 1, "a" + round, "t");
            get(b, 1, "b" + round, "t");
            get(c, 1, "c" + round, "t");
            // The count is cumulative: round 0 waits for 3 broadcasts, round 4 waits for 15.
            int n = 3 * round + 3;
            waitFor(() -> broadcasts.size() >= n);
        }
        assertEquals("a0:1 a1:1 a2:1 a3:1 a4:1 b0:1 b1:1 b2:1 b3:1 b4:1 c0:1 c1:1 c2:1 c3:1 c4:1 #15", got());
    }

    /**
     * Seeds an unfinished download: name.download holds the first size bytes of full, and a stored
     * DownloadRecord claims size of total bytes for that path.
     */
    void partial(String name, byte[] full, int size, int total) throws Exception {
        Files.write(new File(path(name + ".download")).toPath(), Arrays.copyOf(full, size));
        DownloadRecord r = new DownloadRecord();
        r.setPath(path(name + ".download"));
        r.setDownloadedSize(size);
        r.setTotalSize(total);
        DownloadRecordStore store = DownloadRecordStore.getInstance(context);
        store.open();
        store.insertRecord(r);
        store.close();
    }

    @Test
    public void resumesPartialFileAndRestartsWhenRecordIsWrong() throws Exception {
        // Bytes count up and wrap every 256, so data written at the wrong offset fails the
        // comparison.
        byte[] full = new byte[50000];
        for (int i = 0; i < full.length; i++) {
            full[i] = (byte) i;
        }
        new File(path("")).mkdirs();
        partial("r", full, 20000, 50000);
        // s claims 20000 bytes of a 10000-byte total. The request log shows s fetched from the
        // start with no range, and its file still ends complete.
        partial("s", full, 20000, 10000);
        partial("gone", full, 20000, 50000);
        partial("w", full, 20000, 50000);
        // /whole answers 200 with all 50000 bytes whatever range is asked, so w must end as
        // exactly full, not the 20000-byte prefix followed by the whole body.
        server.server.createContext("/whole", ex -> { // ignores the range
            ex.sendResponseHeaders(200, full.length);
            ex.getResponseBody().write(full);
            ex.close();
        });
        get(serve("r", full), 1, "r", "t");
        get(serve("s", full), 1, "s", "t");
        get(server.url("gone"), 1, "gone", "t");
        get(server.url("whole"), 1, "w", "t");
        waitFor(() -> broadcasts.size() >= 4);
        assertEquals("gone:3 r:1 s:1 w:1 #4", got());
        assertArrayEquals(full, read("r"));
        assertArrayEquals(full, read("s"));
        assertArrayEquals(full, read("w"));
        // Sorted log: gone and r are asked for bytes from 20000 on, which matches their records,
        // and s is asked for the whole file.
        assertEquals("[/gone bytes=20000-, /r bytes=20000-, /s]", new TreeSet<String>(server.requests).toString());
    }

    @Test
    public void reportsStatusCodesAndFollowsRedirect() throws Exception {
        // k is served so that the 302 from /moved has a target.
        serve("k", "ok".getBytes());
        server.server.createContext("/moved", ex -> {
            ex.getResponseHeaders().add("Location", server.url("k"));
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.server.createContext("/err", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        get(server.url("moved"), 1, "m", "t");
        get(server.url("none"), 1, "n", "t");
        get(server.url("err"), 1, "e", "t");
        get(server.url("none?j"), 1, "n2", "appstreamjson");
        get(server.url("err?j"), 1, "e2", "appstreamjson");
        waitFor(() -> broadcasts.size() >= 5);
        // Worked result: m follows the 302 to k and gets 1; the missing n and n2 get 3; the 500
        // responses e and e2 get 2, the same for both types. "e2:2" sorts before "e:2" because '2'
        // precedes ':'.
        assertEquals("e2:2 e:2 m:1 n2:3 n:3 #5", got());
        assertEquals("ok", new String(read("m")));
    }

    @Test
    public void unknownHostRetriesOnBackupHost() throws Exception {
        int port = server.server.getAddress().getPort();
        // Key and value both carry the port, so only cdn.invalid on this port is retried on the
        // loopback server.
        StringConst.BACKUP_HOSTS.put("cdn.invalid:" + port, "127.0.0.1:" + port);
        serve("k", "ok".getBytes());
        get("http://cdn.invalid:" + port + "/k", 1, "k", "t");
        get("http://cdn.invalid:" + port + "/k?j", 1, "j", "appstreamjson");
        get("http://none.invalid:" + port + "/k", 1, "n", "t");
        waitFor(() -> broadcasts.size() >= 3);
        // k and j succeed through the backup host; none.invalid has no mapping and ends with
        // status 2, unlike the 3 of a missing file.
        assertEquals("j:1 k:1 n:2 #3", got());
        assertEquals("ok", new String(read("k")));
        assertEquals("ok", new String(read("j")));
    }
}
