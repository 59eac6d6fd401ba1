/*
 * Drives the Audio212329 screen and checks its views, toasts, menu actions and the shuffle and
 * repeat modes held in AudioService's playlist. restart rebuilds the activity and runs DeviceHost
 * again, so a mode that survives it comes back from the service.
 */
package com.telsafen.babbalrai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private DeviceHost host;
    private ActivityController<Audio212329> controller;
    private Audio212329 activity;

    @Before
    public void start() {
        host = new DeviceHost();
        controller = Robolectric.buildActivity(Audio212329.class).setup();
        host.run();
        activity = controller.get();
    }

    private void restart() {
        // recreate destroys and rebuilds the activity, so activity must be fetched again after
        // host.run.
        controller.recreate();
        host.run();
        activity = controller.get();
    }

    /**
     * Returns the colour filter after the click, so tests can compare an indicator before and
     * after.
     */
    private ColorFilter click(int id) {
        activity.findViewById(id).performClick();
        return filter(id);
    }

    private ColorFilter filter(int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    private Playlist list() {
        return host.service(AudioService.class).getPlaylist();
    }

    private static String toast() {
        // Only the latest toast is returned, so each check must directly follow its action.
        return ShadowToast.getTextOfLatestToast();
    }

    // The screen opens with its title, the track rows and the controls.
    @Test
    public void opensWithTitleRowsAndControls() {
        assertEquals("Audio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView rows = activity.findViewById(R.id.recycler);
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("Low tone", ((TextView) rows.getChildAt(0).findViewById(R.id.row_title)).getText());
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                R.id.seekbar, R.id.track_title, R.id.time_current, R.id.time_total}) {
            // isShown also needs every ancestor to be visible, so a hidden container around a
            // control fails this.
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    // The shuffle button toggles with a toast and a recoloured indicator, kept across a restart.
    @Test
    public void shuffleButtonToggles() {
        ColorFilter off = filter(R.id.indicator_shuffle);
        ColorFilter on = click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        // On and off are compared by filter equality. Matching after restart shows the indicator
        // is rebuilt from the stored mode.
        assertNotEquals(off, on);
        restart();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list().shuffleMode);
        assertEquals(on, filter(R.id.indicator_shuffle));
        assertEquals(off, click(R.id.indicator_shuffle));
        assertEquals("Shuffle is off", toast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, list().shuffleMode);
    }

    // The repeat button steps OFF, ONE_TRACK, ALL_TRACKS, OFF with toasts and indicator, kept across a restart.
    @Test
    public void repeatButtonSteps() {
        ColorFilter off = filter(R.id.indicator_repeat);
        ColorFilter on = click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        assertNotEquals(off, on);
        restart();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, list().repeatMode);
        // ONE_TRACK and ALL_TRACKS share the same on filter; only the toast and the stored mode
        // tell them apart.
        assertEquals(on, click(R.id.indicator_repeat));
        assertEquals("Repeating all tracks", toast());
        restart();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list().repeatMode);
        // The third click wraps back to OFF and the off filter.
        assertEquals(off, click(R.id.indicator_repeat));
        assertEquals("Repeat is off", toast());
        assertEquals(Playlist.RepeatMode.OFF, list().repeatMode);
    }

    // The shuffle and repeat submenus set the modes and indicators, kept across a restart.
    @Test
    public void submenusSetModes() {
        ColorFilter off = filter(R.id.indicator_shuffle);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        // clickMenuItem passes the item to the activity's menu handling without opening the menu.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        restart();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list().repeatMode);
        assertNotEquals(off, filter(R.id.indicator_shuffle));
        assertNotEquals(off, filter(R.id.indicator_repeat));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(off, filter(R.id.indicator_shuffle));
        assertEquals(off, filter(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.OFF, list().repeatMode);
    }

    // Share sends a text/plain intent built by buildTitle.
    @Test
    public void shareSendsTrackText() {
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Low tone track1.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Goto current track shows its toast.
    @Test
    public void gotoCurrentTrackToasts() {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Nothing has played in this test, so this toast is the expected answer.
        assertEquals("No track is playing", toast());
    }

    // A track of an hour or more shows its hours.
    @Test
    public void longTrackShowsHours() {
        // Every source reports 3723000 ms with no preparation delay, which formats as 1:02:03.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3723000, 0));
        activity.findViewById(R.id.play).performClick();
        // host.run lets the play request reach the service and the player prepare before
        // time_total is read.
        host.run();
        assertEquals("1:02:03", ((TextView) activity.findViewById(R.id.time_total)).getText());
    }
}
