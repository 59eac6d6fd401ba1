/*
 * Drives the player activity and AudioService through row taps, button clicks, the options menu
 * and the seek bar. Each helper calls `host.run` afterwards so that started intents reach the
 * service before the assertions. The assertions check both the service state and the views. Every
 * sound lasts MEDIA_MILLIS, so `idle(ms)` moves playback time by a known amount. Tracks 0, 1 and 2
 * are titled Low, Middle and High tone.
 */
package com.telsafen.babbalrai;

import static com.telsafen.babbalrai.DeviceHost.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    DeviceHost host;
    Audio212329 a;
    AudioService s;

    /**
     * The host comes before the activity so its bind finds the AudioService binder. `run` delivers
     * the intents started while the activity was set up. `s` is the same instance that `run`
     * delivers to.
     */
    @Before public void setUp() {
        host = new DeviceHost();
        a = Robolectric.buildActivity(Audio212329.class).setup().get();
        host.run();
        s = host.service(AudioService.class);
    }

    /**
     * `row` is a child index of the RecyclerView, so it counts laid-out rows.
     */
    void tap(int row) {
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.run();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        host.run();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // A tap on a row plays that track; title, times, seek bar and buttons follow.
    @Test public void tapPlaysTrack() {
        tap(1);
        assertTrue(s.isPlaying());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN,
                shadowOf(s.getSystemService(AudioManager.class)).getLastAudioFocusRequest().durationHint);
        // Two seconds of the looper clock give position 2000, so the current time reads "0:02".
        // The total reads "0:05" from 5000 ms, progress / 1000 gives 2 and the bar's max is 5000.
        idle(2000);
        SeekBar bar = a.findViewById(R.id.seekbar);
        assertEquals("Middle tone", text(R.id.track_title));
        // Joining the four values lets one assert report all of them at once.
        assertEquals("0:02 0:05 2 5000", text(R.id.time_current) + " " + text(R.id.time_total)
                + " " + bar.getProgress() / 1000 + " " + bar.getMax());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
    }

    // Pause blinks the time; play resumes where it paused.
    @Test public void pauseBlinksAndPlayResumes() {
        tap(0);
        idle(1000);
        click(R.id.pause);
        // Captured after the pause and before the clock moves, for the resume check.
        int at = s.getPosition();
        assertTrue(at >= 1000 && s.isPaused() && shown(R.id.play) && !shown(R.id.pause));
        // While paused, the current time hides 500 ms in and shows again 500 ms later.
        idle(500);
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));
        idle(500);
        // After play, the time stays shown 500 ms later, so the blinking has stopped.
        click(R.id.play);
        assertTrue(s.isPlaying() && shown(R.id.pause) && shown(R.id.time_current));
        assertTrue(s.getPosition() >= at);
        idle(500);
        assertTrue(shown(R.id.time_current));
    }

    // Next and prev move through the list; next stays on the last track.
    @Test public void nextAndPrev() {
        tap(1);
        click(R.id.next);
        assertEquals("High tone", text(R.id.track_title));
        // A second next on the last track leaves the title on High tone and keeps playing.
        click(R.id.next);
        assertEquals("High tone", s.getTrackTitle());
        assertTrue(s.isPlaying());
        click(R.id.prev);
        assertEquals("Middle tone", text(R.id.track_title));
        assertTrue(s.isPlaying());
    }

    // Stop from the options menu.
    @Test public void stopFromMenu() {
        tap(0);
        idle(1000);
        // The menu item is handled by the activity; `host.run` then delivers the stop intent it
        // starts.
        shadowOf(a).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, s.getState());
        // Stopped leaves position -1, an empty title and "0:00".
        assertEquals(-1, s.getPosition());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    // Dragging the seek bar seeks the player.
    @Test public void dragSeeks() {
        tap(0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts as a drag. 3000 ms then shows as "0:03".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        host.run();
        assertEquals(3000, s.getPosition());
        assertEquals(3000, bar.getProgress());
        assertEquals("0:03", text(R.id.time_current));
    }

    // At a track's end playback goes on or stops as repeat and shuffle say.
    @Test public void trackEndFollowsModes() {
        // Ten ms past the sound's end, so the completion falls inside one idle.
        int end = DeviceHost.MEDIA_MILLIS + 10;
        tap(1);
        // With the starting modes, Middle's end moves on to High, and High's end stops playback,
        // since it is the last track.
        idle(end);
        assertEquals("High tone", text(R.id.track_title));
        assertTrue(s.isPlaying());
        idle(end);
        assertEquals(AudioService.PlaybackState.Stopped, s.getState());

        // After one click, Low's end plays Low again. After a second click, High's end wraps to
        // Low.
        click(R.id.indicator_repeat);
        tap(0);
        idle(end);
        assertEquals("Low tone", s.getTrackTitle());
        assertTrue(s.isPlaying());

        click(R.id.indicator_repeat);
        tap(2);
        idle(end);
        assertEquals("Low tone", s.getTrackTitle());

        click(R.id.indicator_shuffle);
        // Setting the order directly makes the shuffle deterministic. From track 0 the next is 2,
        // High tone.
        s.getPlaylist().order = new ArrayList<>(Arrays.asList(0, 2, 1));
        tap(0);
        idle(end);
        assertEquals("High tone", s.getTrackTitle());
        assertTrue(s.isPlaying());
    }
}
