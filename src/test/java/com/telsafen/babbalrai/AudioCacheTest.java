/*
 * Tests AudioCacheService against a local HttpServer. Each test starts the service with action
 * intents, lets DeviceHost run them, then waits on the cache's per-URI status and checks the
 * broadcasts Robolectric recorded. The three served paths differ in content type and in whether
 * the reply stalls on the release latch. Cache save and load go through the app's files directory.
 */
package com.telsafen.babbalrai;

import static com.telsafen.babbalrai.CacheItem.ItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P prefixes action and broadcast names and X prefixes extra keys; both must match the strings
     * the service reads.
     */
    static final String P = "com.telsafen.babbalrai.", X = P + "extra.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the slow reply open after its first bytes; tearDown counts it down so no server thread
     * stays blocked.
     */
    final CountDownLatch release = new CountDownLatch(1);
    DeviceHost host;
    AudioCacheService cache;
    HttpServer server;
    String base;
    /**
     * Server threads read this while a test changes it, hence volatile; each reply sends its value
     * at that moment.
     */
    volatile String body = "AUDIO";

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new DeviceHost();
        cache = host.service(AudioCacheService.class);
        // Port 0 picks a free port, which is read back into base. The cached pool keeps a stalled
        // reply from blocking other requests.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", x -> reply(x, "audio/mpeg", false));
        server.createContext("/p.mp3", x -> reply(x, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", x -> reply(x, "audio/mpeg", true));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    void reply(HttpExchange x, String type, boolean wait) throws IOException {
        x.getResponseHeaders().add("Content-Type", type);
        // A length of 0 starts a chunked reply, so the body can be flushed while the connection
        // stays open.
        x.sendResponseHeaders(200, 0);
        x.getResponseBody().write(body.getBytes());
        // The flush delivers the first bytes, letting the status reach DOWNLOADING, before the
        // slow path blocks.
        x.getResponseBody().flush();
        try {
            if (wait) release.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        x.close();
    }

    void send(String action, String uri) {
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri));
        host.run();
    }

    boolean sent(String action) {
        // Searches every broadcast since the test began, so an earlier broadcast with the same
        // action also matches.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    String download(String name) throws InterruptedException {
        String uri = base + name;
        send("DOWNLOAD", uri);
        // The transfer finishes on other threads, so the status is polled rather than read once.
        DeviceHost.await(() -> cache.getStatus(uri) == DOWNLOADED);
        return uri;
    }

    // DOWNLOAD stores the file at the item's local path; a second DOWNLOAD answers ALREADY_IN_CACHE,
    // one with OVERWRITE fetches the new bytes.
    @Test
    public void downloadStoresFileThenAnswersAlreadyInCache() throws Exception {
        String uri = download("/a.mp3");
        assertEquals("AUDIO", new String(Files.readAllBytes(new File(cache.getLocalPath(uri)).toPath())));
        assertTrue(cache.isCached(uri) && sent(P + "AudioCache.broadcast.DOWNLOADED"));
        send("DOWNLOAD", uri);
        assertTrue(sent(P + "AudioCache.broadcast.ALREADY_IN_CACHE"));
        body = "NEW";
        // body is already NEW, so the file changes only if OVERWRITE makes the service fetch
        // again.
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "OVERWRITE", true));
        host.run();
        DeviceHost.await(() -> cache.getStatus(uri) == DOWNLOADED);
        assertEquals("NEW", new String(Files.readAllBytes(new File(cache.getLocalPath(uri)).toPath())));
    }

    // An HTML reply is refused with ERROR and no file.
    @Test
    public void htmlReplyIsRefused() throws Exception {
        String uri = base + "/p.mp3";
        send("DOWNLOAD", uri);
        DeviceHost.await(() -> cache.getStatus(uri) == ERROR);
        assertTrue(sent(P + "AudioCache.broadcast.ERROR"));
        assertFalse(new File(cache.getLocalPath(uri)).exists() || new File(cache.getTempPath(uri)).exists());
    }

    // CANCEL during a download ends CANCELLED.
    @Test
    public void cancelEndsDownload() throws Exception {
        String uri = base + "/slow.mp3";
        send("DOWNLOAD", uri);
        // The reply is now blocked on release, which keeps the transfer open for the cancel.
        DeviceHost.await(() -> cache.getStatus(uri) == DOWNLOADING);
        // CANCEL goes to FileDownloader, not to AudioCacheService.
        cache.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", uri));
        host.run();
        // The stalled reply is released only after the cancel has run.
        release.countDown();
        DeviceHost.await(() -> cache.getStatus(uri) == CANCELLED);
        assertFalse(new File(cache.getLocalPath(uri)).exists() || new File(cache.getTempPath(uri)).exists());
    }

    // DELETE removes the file and broadcasts DELETED.
    @Test
    public void deleteRemovesFile() throws Exception {
        String uri = download("/a.mp3");
        send("DELETE", uri);
        DeviceHost.await(() -> sent(P + "AudioCache.broadcast.DELETED"));
        assertFalse(new File(cache.getLocalPath(uri)).exists() || cache.isCached(uri));
    }

    // SAVE_CACHE then LOAD_CACHE brings the same entries back; a LOAD_CACHE sent while the save
    // still runs waits for it.
    @Test
    public void saveThenLoadBringsEntriesBack() {
        cache.setStatus("u", READY);
        cache.setLocalPath("u", "/a.mp3");
        cache.setDownloaded("u", true);
        send("SAVE_CACHE", null);
        // Clearing the in-memory entry shows that the load below reads the values back from the
        // file.
        cache.setLocalPath("u", "");
        cache.setDownloaded("u", false);
        send("LOAD_CACHE", null);
        assertTrue(cache.isCached("u"));
        assertEquals("/a.mp3", cache.getLocalPath("u"));
        assertEquals(READY, cache.getStatus("u"));
        cache.setLocalPath("u", "/b.mp3");
        // onStartCommand is called directly, and getNextStartedService takes the save intent it
        // started before that save runs.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 0);
        Intent save = shadowOf(app).getNextStartedService();
        send("LOAD_CACHE", null);
        // The save now runs after LOAD_CACHE was sent. The path ends as /b.mp3 rather than the
        // earlier saved /a.mp3 only if the load waited for this save.
        app.startService(save);
        host.run();
        assertEquals("/b.mp3", cache.getLocalPath("u"));
    }

    // The activity loads Audio212329_cache.dat, empty on a first run, and it is saved when the service is destroyed.
    @Test
    public void activityLoadsCacheAndServiceSavesIt() {
        cache.setStatus("u", READY);
        // The activity's load replaces the map; with no file on a first run the map ends empty, so
        // the entry "u" is gone.
        Robolectric.buildActivity(Audio212329.class).setup();
        host.run();
        assertEquals("Audio212329_cache.dat", cache.loadedFileName);
        assertFalse(cache.contains("u"));
        cache.onDestroy();
        host.run();
        assertTrue(new File(app.getFilesDir(), "Audio212329_cache.dat").exists());
    }

    // No download without storage; a file that fails to load is not saved over; the map travels whole.
    @Test
    public void rulesOfDownloadLoadAndParcel() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, the DOWNLOAD is dropped and the status stays NONE.
        send("DOWNLOAD", base + "/a.mp3");
        assertEquals(NONE, cache.getStatus(base + "/a.mp3"));
        try (FileOutputStream out = app.openFileOutput("bad.dat", 0)) {
            out.write(new byte[] {0, 0, 0, 1, 0, 1, 'u', 0, 1, 'Z'});
        }
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(X + "FILENAME", "bad.dat"));
        host.run();
        assertTrue(sent(P + "AudioCache.broadcast.ERROR"));
        cache.onDestroy();
        // After the failed load, onDestroy starts no save, so bad.dat is not written over.
        assertNull(shadowOf(app).getNextStartedService());

        AudioCacheMap map = new AudioCacheMap();
        map.setStatus("http://h/x/a.mp3", DOWNLOADED);
        map.setLocalPath("http://h/x/a.mp3", "/c/a.mp3");
        map.setDownloaded("http://h/x/a.mp3", true);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The position must be rewound to 0 before createFromParcel reads.
        parcel.setDataPosition(0);
        AudioCacheMap back = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertTrue(back.isCached("http://h/x/a.mp3") && back.getStatus("http://h/x/a.mp3") == DOWNLOADED);
        assertEquals("/c/a.mp3", back.getLocalPath("http://h/x/a.mp3"));
        // The name keeps the .mp3 extension, and URIs that share a file name but differ in path
        // get different names.
        assertTrue(map.createFileName("http://h/x/a.mp3").endsWith(".mp3"));
        assertNotEquals(map.createFileName("http://h/x/a.mp3"), map.createFileName("http://h/y/a.mp3"));
    }
}
