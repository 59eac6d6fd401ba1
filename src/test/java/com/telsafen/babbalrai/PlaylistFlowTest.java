/*
 * Follows the playlist manager through activity starts, restarts and menu items. A receiver
 * registered before the host and the activity exist records each manager broadcast together with
 * the manager status read at delivery. The tests also read the saved JSON file.
 * `restartWithFileAge` ages that file by rewriting its timestamp before the next start. `got` is
 * cleared before each step whose broadcasts are checked, so it holds only that step's entries.
 */
package com.telsafen.babbalrai;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFlowTest {
    /**
     * Prefix of the manager's actions. Without the trailing dot it is also the name of the
     * preferences holding its status.
     */
    private static final String P = "com.telsafen.babbalrai.Audio212329.PlaylistManager.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<>();
    /**
     * The playlist file in the app's private files directory.
     */
    private final File file = app.getFileStreamPath("Audio212329_playlist.json");
    private DeviceHost host;
    private ActivityController<Audio212329> c;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Full actions are P + "broadcast." + one of these names.
        for (String a : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(P + "broadcast." + a);
        }
        // Lets broadcasts that carry the default category match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // Dropping P and "broadcast." (10 characters) leaves the bare name, so an entry
                // reads e.g. "PLAYLIST_SAVED:SAVED".
                got.add(i.getAction().substring(P.length() + 10) + ":" + Audio212329_PlaylistManager.getStatus(app));
            }
        }, filter);
        host = new DeviceHost();
        c = start();
    }

    /**
     * `setup` runs the activity through create, start and resume. `host.run` then delivers the
     * manager's intents so its broadcasts arrive before this returns.
     */
    private ActivityController<Audio212329> start() {
        ActivityController<Audio212329> a = Robolectric.buildActivity(Audio212329.class).setup();
        host.run();
        return a;
    }

    /**
     * Reads titles from the laid-out rows in display order.
     */
    private List<String> rows() {
        RecyclerView list = c.get().playlistView;
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * The old activity is destroyed and its intents drained before the file is edited. The
     * timestamp becomes now minus the age: 3600000 ms, one hour, still loads FRESH, while two days
     * loads STALE.
     */
    private void restartWithFileAge(long ageMillis) throws Exception {
        c.pause().stop().destroy();
        host.run();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - ageMillis).toString().getBytes("UTF-8"));
        got.clear();
        c = start();
    }

    // First start: LOAD finds no file, the list is expanded, shown and saved.
    @Test
    public void firstStartExpandsShowsAndSaves() {
        // With no file, the load reports NOT_FOUND before the expand and save that follow.
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED:SAVED", "PLAYLIST_SAVED:SAVED"), got);
        assertEquals(asList("Low tone", "Middle tone", "High tone"), rows());
        assertTrue(file.length() > 0);
    }

    // Next start: a fresh file loads with the same tracks; a stale one is expanded again, and so is
    // one that is not a playlist.
    @Test
    public void nextStartLoadsFreshAndExpandsStale() throws Exception {
        restartWithFileAge(3600000);
        assertEquals("PLAYLIST_LOADED:FRESH", got.get(0));
        assertEquals(asList("Low tone", "Middle tone", "High tone"), rows());
        restartWithFileAge(2 * 86400000L);
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED:SAVED", "PLAYLIST_SAVED:SAVED"), got);
        c.pause().stop().destroy();
        host.run();
        // A body that is not JSON makes the load report ERROR_LOADING.
        Files.write(file.toPath(), "not a playlist".getBytes("UTF-8"));
        got.clear();
        c = start();
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", got.get(0));
    }

    // The refresh menu item expands the list again, with the shuffle and repeat modes set.
    @Test
    public void refreshExpandsAgain() throws Exception {
        // Both modes are set and their intents drained before `got` is cleared, so only the
        // refresh's broadcasts are checked.
        shadowOf(c.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(c.get()).clickMenuItem(R.id.repeat_mode_all);
        host.run();
        got.clear();
        shadowOf(c.get()).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(asList("PLAYLIST_EXPANDED:SAVED", "PLAYLIST_SAVED:SAVED"), got);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The saved file records both mode names.
        assertEquals("SHUFFLE ALL_TRACKS", json.getString("shuffleMode") + " " + json.getString("repeatMode"));
        // A shuffle keeps the current track 0 first and orders the other two at random.
        for (int i = 0; i < 40 && Audio212329_PlaylistManager.getCurrentPlaylist().order.equals(asList(0, 1, 2)); i++) {
            shadowOf(c.get()).clickMenuItem(R.id.refresh);
            host.run();
        }
        // With track 0 fixed, the only order other than 0,1,2 is 0,2,1. The loop stops once a
        // refresh yields it or after 40 tries.
        assertEquals(asList(0, 2, 1), Audio212329_PlaylistManager.getCurrentPlaylist().order);
    }

    // CANCEL, reaching a newly started manager before its worker ends the expand, stops it.
    @Test
    public void cancelStopsExpand() {
        got.clear();
        shadowOf(c.get()).clickMenuItem(R.id.refresh);
        host = new DeviceHost(); // as on a device, the idle manager has stopped: a new one takes the intents
        // CANCEL is handed to the new manager directly, before `run` delivers the refresh intent
        // the menu item queued.
        host.service(Audio212329_PlaylistManager.class).onStartCommand(new Intent(P + "action.CANCEL"), 0, 1);
        host.run();
        // The status records that the expand was cancelled, and no EXPANDED broadcast was sent.
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio212329_PlaylistManager.getStatus(app));
        assertFalse(got.toString(), got.toString().contains("EXPANDED"));
    }

    // Coming back: SAVED reloads the file, EXPANDED expands again.
    @Test
    public void restartFollowsManagerStatus() {
        // While the status is SAVED, a restart loads the saved file.
        c.stop();
        host.run();
        got.clear();
        c.restart();
        host.run();
        assertEquals("PLAYLIST_LOADED:FRESH", got.get(0));
        c.stop();
        host.run();
        // `commit` writes the EXPANDED status at once, so the next restart sees it.
        app.getSharedPreferences(P.substring(0, P.length() - 1), 0).edit().putString("STATUS", "EXPANDED").commit();
        got.clear();
        c.restart();
        host.run();
        assertEquals("PLAYLIST_EXPANDED:SAVED", got.get(0));
    }
}
