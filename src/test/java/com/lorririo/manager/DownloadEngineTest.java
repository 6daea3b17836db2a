/*
 * Robolectric tests of the download path. A DownloadTask is put into CacheManager,
 * HttpCommands.startDownload queues a service intent, Downloads.runService hands that intent to
 * HttpService, and DownloadManager fetches the task's parts into DownloadTaskStore's folder. The
 * tests treat status 3 as finished and status 2 as failed, and set 4 before starting a task.
 * Besides StandIn's content server, every test gets a local server that answers 404 or holds
 * requests open. One test also runs its own HTTPS server.
 */
package com.lorririo.manager;

import static org.junit.Assert.*;

import com.lorririo.application.App;
import com.lorririo.common.DownloadTaskStore;
import com.lorririo.http.DownloadManager;
import com.lorririo.http.HttpCommands;
import com.lorririo.model.CacheManager;
import com.lorririo.model.DownloadTask;
import com.lorririo.testing.StandIn;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Issue 9: HttpCommands, HttpService, DownloadManager, http.DownloadTask and DownloadTaskStore. */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
    @Rule
    public StandIn standIn = new StandIn();
    /**
     * Address of StandIn's server, which serves full media parts for the successful cases.
     */
    private String base;
    // A server whose parts fail (404, GETs counted) or hang until released.
    private HttpServer faulty;
    /**
     * Only GETs outside /hang/ are counted, and HEADs never are, so the count equals the download
     * attempts that reached the server.
     */
    private final AtomicInteger gets = new AtomicInteger();
    /**
     * A one-shot latch: every /hang/ request blocks on it, then gets a 404 once it is released.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Reset before every test, since CacheManager, VideoManager and the saved folder otherwise
        // carry over from the last one.
        Downloads.fresh();
        base = standIn.server.getAddress();
        // Port 0 picks a free port; faultyBase reads the real one back.
        faulty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        faulty.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().startsWith("/hang/")) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else if (ex.getRequestMethod().equals("GET")) {
                gets.incrementAndGet();
            }
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        // A cached pool lets hanging handlers block their own threads instead of holding up later
        // requests.
        faulty.setExecutor(Executors.newCachedThreadPool());
        faulty.start();
    }

    @After
    public void tearDown() {
        // Releasing before stopping lets blocked handler threads return, so stop(0) does not leave
        // them waiting.
        release.countDown();
        faulty.stop(0);
    }

    private String faultyBase(String dir) {
        return "http://127.0.0.1:" + faulty.getAddress().getPort() + dir;
    }

    private void start(DownloadTask task) {
        CacheManager.getInstance().updateTask(task);
        HttpCommands.startDownload(task.getId());
        // Exactly one command, of type 1, must reach the service for each start.
        assertEquals(Arrays.asList(1), Downloads.runService());
    }

    @Test
    public void aPausedTaskResumesFromItsSavedPartAndIsSavedFinished() throws Exception {
        DownloadTask task = Downloads.saved(base, "v1021", "2024-03-01", 0, 2);
        // Marking part 1 as current and writing a full part 0 of sevens makes the task look half
        // done on disk.
        task.setCurrentPart(1);
        DownloadTaskStore.saveTask(task);
        byte[] kept = new byte[Downloads.PART];
        Arrays.fill(kept, (byte) 7);
        Files.write(new File(DownloadTaskStore.getPartPath("v1021", 0)).toPath(), kept);

        assertEquals(Downloads.PART, Downloads.get("v1021").getDownloadedSize());
        // Status 4 is set on the listed task before the start command is issued, the same status
        // start() relies on through the task's priority.
        Downloads.get("v1021").setStatus(4);
        HttpCommands.startDownload("v1021");
        assertEquals(Arrays.asList(1), Downloads.runService());
        StandIn.waitFor(() -> Downloads.get("v1021").getStatus() == 3);
        // Part 0 still holding the sevens shows the resume did not fetch it again.
        assertArrayEquals(kept, Files.readAllBytes(new File(DownloadTaskStore.getPartPath("v1021", 0)).toPath()));
        assertEquals(Downloads.PART, new File(DownloadTaskStore.getPartPath("v1021", 1)).length());
        DownloadTask stored = DownloadTaskStore.loadTask("v1021");
        assertEquals(3, stored.getStatus());
        // The stored size is both parts, 2 × 262144 = 524288 bytes.
        assertEquals(2 * Downloads.PART, stored.getDownloadedSize());
    }

    @Test
    public void aPartThatKeepsFailingEndsTheTaskFailedAfterTenPasses() throws Exception {
        // Every GET to this base returns 404, so neither part can be fetched.
        start(Downloads.task(faultyBase(""), "v1022", "2024-03-01", 4, 2));
        StandIn.waitFor(() -> Downloads.get("v1022").getStatus() == 2);
        StandIn.waitFor(() -> !DownloadManager.getInstance().isRunning("v1022"));
        // Ten GETs in all reach the server before the task stops, and the store holds the same
        // failed status as the listed task.
        assertEquals(10, gets.get());
        assertEquals(2, DownloadTaskStore.loadTask("v1022").getStatus());
    }

    @Test
    public void theStoreWritesTheTaskUnderItsJsonNamesAndSkipsTheOtherGamesTasks() throws Exception {
        DownloadTask task = Downloads.saved(base, "v1023", "2024-03-02", 4, 2);
        // saved() has already written the task's JSON file; it is read raw to check the stored
        // names and values.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(DownloadTaskStore.getTaskJsonPath("v1023")).toPath())));
        assertEquals("2024-03-02 10:00:00", json.getString("published"));
        assertEquals("1626.2", json.getString("duration"));
        assertEquals(task.getThumbnail(), json.getString("thumbnail"));
        assertEquals(2, json.getInt("num_position"));
        assertEquals(1, json.getInt("definition"));
        assertEquals(App.getInstance().getPlatformType(), json.getInt("category"));
        // Saving the task under another platform's category makes loadTask return null for it.
        task.setCategory(App.getInstance().getPlatformType() + 1);
        DownloadTaskStore.saveTask(task);
        assertNull(DownloadTaskStore.loadTask("v1023"));
    }

    @Test
    public void noMoreDownloadsRunAtOnceThanTheThreadCount() throws Exception {
        App.getSettings().setMaxThreadNum(1);
        // Both tasks point at /hang/, so the first one to start holds the only thread until the
        // latch is released.
        start(Downloads.task(faultyBase("/hang"), "v1024", "2024-03-01", 4, 1));
        start(Downloads.task(faultyBase("/hang"), "v1025", "2024-03-01", 4, 1));
        StandIn.waitFor(() -> Downloads.get("v1024").getStatus() == 1);
        // Pumping 1.5 s shows that the second task stays waiting while the limit is 1.
        StandIn.pump(1500);
        assertEquals(4, Downloads.get("v1025").getStatus());
        // Raising the limit lets the waiting task start without a new start command.
        App.getSettings().setMaxThreadNum(2);
        StandIn.waitFor(() -> Downloads.get("v1025").getStatus() == 1);

        // Both tasks get status 0 before their requests are released, and the wait below ensures
        // no worker outlives the test.
        Downloads.get("v1024").setStatus(0);
        Downloads.get("v1025").setStatus(0);
        release.countDown();
        StandIn.waitFor(() -> !DownloadManager.getInstance().isRunning("v1024") && !DownloadManager.getInstance().isRunning("v1025"));
    }

    @Test
    public void updatingATaskKeepsOneListEntryForIt() {
        CacheManager.getInstance().updateTask(Downloads.task(base, "v1026", "2024-03-01", 0, 1));
        // Two updates with the same id must leave a single list entry.
        CacheManager.getInstance().updateTask(Downloads.task(base, "v1026", "2024-03-01", 0, 1));
        assertEquals(1, CacheManager.getInstance().getTasks().size());
    }

    @Test
    public void aPartAtAnHttpsAddressIsDownloaded() throws Exception {
        // a TLS server on a key made for 127.0.0.1, which the connections trust for this case
        File ks = new File(App.getInstance().getCacheDir(), "tls.p12");
        char[] pass = "secret".toCharArray();
        // keytool from the running JDK writes an RSA key whose certificate names the loopback IP
        // in its subject alternative name, so host checks on that address pass.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname",
                "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-keystore", ks.getPath(), "-storepass", "secret").start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, pass);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust side is built from the same store, so the self-signed certificate is accepted.
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", ex -> {
            boolean head = ex.getRequestMethod().equals("HEAD");
            // HEAD gets headers only (length -1); GET gets PART zero bytes.
            ex.sendResponseHeaders(200, head ? -1 : Downloads.PART);
            if (!head) {
                ex.getResponseBody().write(new byte[Downloads.PART]);
            }
            ex.close();
        });
        https.start();
        // The app's connections use the default socket factory, which is JVM-wide, so the old
        // factory is saved and restored in finally for later tests.
        SSLSocketFactory old = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            start(Downloads.task("https://127.0.0.1:" + https.getAddress().getPort(), "v1027", "2024-03-01", 4, 1));
            StandIn.waitFor(() -> Downloads.get("v1027").getStatus() == 3);
            assertEquals(Downloads.PART, new File(DownloadTaskStore.getPartPath("v1027", 0)).length());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(old);
            https.stop(0);
        }
    }
}
