/*
 * Tests the track info dialog for asset and live-stream tracks against a local HTTP server. The
 * server answers /7.html with a page, status and gate the tests can change. The stream uri points
 * at that server, so live-stream info fetches its status page. `info` polls until the info dialog
 * replaces the progress dialog. The static `start` and `pick` are also used by RingtoneTest.
 * `tearDown` releases the gate before stopping the server.
 */
package com.telsafen.babbalrai;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Built from the default page's fields: 12 listeners, 20 unique, 30 peak, 100 maximum and 128
     * kbps.
     */
    private static final String STATUS = "Online\nListeners: 12 (20 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps";
    private HttpServer server;
    private String stream;
    /**
     * Volatile because the server thread reads these while tests change them.
     */
    private volatile String page = "<html><body>12,1,30,100,20,128,Song, Title</body></html>";
    private volatile int status = 200;
    /**
     * A count of 0 lets requests through; `cancelProgress` uses 1 to hold the response.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private ActivityController<Audio212329> controller;
    private DeviceHost host;

    /** Starts the activity on a saved playlist of these uris; http ones are live streams. */
    static ActivityController<Audio212329> start(DeviceHost host, String... uris) throws Exception {
        // Track i gets "Title i" and "About i"; uris starting with "http" become live streams.
        String[] titles = new String[uris.length], about = new String[uris.length], kinds = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Title " + i;
            about[i] = "About " + i;
            kinds[i] = uris[i].startsWith("http") ? "LIVE_STREAM" : "AUDIO";
        }
        Playlist p = new Playlist.PlaylistExpander("p", "p").expand(uris, titles, about, kinds).build();
        ActivityController<Audio212329> c = Robolectric.buildActivity(Audio212329.class);
        // The playlist file is written before `setup`, so the activity loads these tracks.
        // `c.get()` already supplies the activity as a context.
        try (DataOutputStream out = new DataOutputStream(c.get().openFileOutput("Audio212329_playlist.json", 0))) {
            new Playlist.PlaylistFile(p).write(out);
        }
        c.setup();
        host.run();
        return c;
    }

    /** Long-presses a row and picks the menu entry with that title. */
    static void pick(Audio212329 activity, int row, int title) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The long-press opens a list dialog; every entry whose text equals the title string is
        // clicked.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).toString().equals(activity.getString(title))) {
                shadowOf(menu).performItemClick(i);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, read back to build the stream uri.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler blocks on the gate, then replies with the current status and page.
        server.createContext("/7.html", exchange -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = page.getBytes(UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The server answers only "/7.html", so the status request for this stream goes there on
        // the same host and port.
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
        host = new DeviceHost();
        controller = start(host, "track1.wav", stream, "missing.wav");
    }

    @After
    public void tearDown() {
        // Releases a handler still held on the gate before the server stops.
        gate.countDown();
        server.stop(0);
    }

    private String info(int id) throws InterruptedException {
        // The fetch runs off the main thread; polling until `title_text` is present means the info
        // dialog has replaced the progress dialog.
        DeviceHost.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    // Track info on an asset track shows its title and description.
    @Test
    public void assetTrackInfo() throws Exception {
        pick(controller.get(), 0, R.string.audio_context_menu_track_info);
        assertEquals("Title 0", info(R.id.title_text));
        assertEquals("About 0", info(R.id.description_text));
    }

    // Track info on a live stream adds the server's status page.
    @Test
    public void liveStreamInfo() throws Exception {
        pick(controller.get(), 1, R.string.audio_context_menu_track_info);
        // The song title follows the track title after a blank line, keeping the comma from the
        // page.
        assertEquals("Title 1\n\nSong, Title", info(R.id.title_text));
        assertEquals(STATUS, info(R.id.shoutcast_text));
    }

    // A track whose asset is missing still opens the dialog.
    @Test
    public void missingAssetInfo() throws Exception {
        pick(controller.get(), 2, R.string.audio_context_menu_track_info);
        assertEquals("About 2", info(R.id.description_text));
    }

    // Cancelling the progress dialog cancels the task: no info dialog follows.
    @Test
    public void cancelProgress() throws Exception {
        // Holding the response keeps the task running while the progress dialog is cancelled.
        gate = new CountDownLatch(1);
        pick(controller.get(), 1, R.string.audio_context_menu_track_info);
        TrackInfoTask<?, ?> task = controller.get().trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        gate.countDown();
        // After the task finishes, the main looper is drained. No dialog follows, so the latest is
        // still the progress one.
        DeviceHost.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        DeviceHost.idle();
        assertTrue(task.isCancelled());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    // Recreating the activity while the dialog shows brings it back with the same text.
    @Test
    public void recreateKeepsInfo() throws Exception {
        pick(controller.get(), 1, R.string.audio_context_menu_track_info);
        info(R.id.title_text);
        // The managed dialog's id, shown again on the recreated activity.
        int id = shadowOf(controller.get()).getLastShownDialogId();
        controller.recreate();
        host.run();
        // ShadowActivity stands in for managed dialogs, so the test restores the shown one as the framework would.
        controller.get().showDialog(id);
        assertEquals("Title 1\n\nSong, Title", info(R.id.title_text));
        assertEquals(STATUS, info(R.id.shoutcast_text));
    }

    // The status page gives empty() for a short or garbled body and for an error status.
    @Test
    public void pageRules() {
        // The default page parses, giving bitrate 128.
        assertEquals(128, fetch().bitrate);
        // Too few fields, no fields at all, and a non-numeric field each give the shared `empty()`
        // instance; the body is the assert's message.
        for (String body : new String[] {"<body>12,1,30</body>", "Server busy", "12,1,x,100,20,128,Song"}) {
            page = body;
            assertSame(body, StreamMetadata.empty(), fetch());
        }
        // An error status gives `empty()` even with a well-formed body.
        status = 503;
        page = "12,1,30,100,20,128,Song";
        assertSame(StreamMetadata.empty(), fetch());
    }

    private StreamMetadata fetch() {
        // `doInBackground` runs directly on the test thread, so the result is ready on return.
        return new MetadataFetchTask(null).doInBackground(stream);
    }
}
