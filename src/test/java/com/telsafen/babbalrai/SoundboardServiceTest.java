/*
 * Drives SoundboardService only through started intents of soundboard actions carrying a track
 * index extra. DeviceHost creates the service and delivers the intents. The tests then check
 * playback state and position, the notification with id 2, the audio focus request and broadcasts.
 * The playlist holds two assets, a "file" uri marked as a live stream, and an asset that does not
 * exist. Every sound lasts MEDIA_MILLIS, so idling past that ends it.
 */
package com.telsafen.babbalrai;

import static com.telsafen.babbalrai.DeviceHost.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    Application app;
    DeviceHost host;
    SoundboardService s;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new DeviceHost();
        // Taken before any intent, so the playlist is set on the same instance `run` delivers to.
        s = host.service(SoundboardService.class);
        Playlist p = new Playlist();
        for (String uri : new String[] {"track1.wav", "track2.wav", "file:///live", "none.wav"}) {
            AudioItem.Builder b = new AudioItem.Builder();
            b.uri = uri;
            b.title = uri;
            // Only the "file" uri is a live stream; the rest are treated as audio.
            b.kind = uri.startsWith("file") ? AudioItem.Kind.LIVE_STREAM : AudioItem.Kind.AUDIO;
            p.items.add(b.build());
        }
        s.setPlaylist(p);
    }

    /**
     * The action name is appended to the soundboard prefix and the track goes in the TRACK_INDEX
     * extra.
     */
    void send(String action, int track) {
        app.startService(new Intent("com.telsafen.babbalrai.soundboard.action." + action, null, app,
                SoundboardService.class).putExtra("com.telsafen.babbalrai.extra.TRACK_INDEX", track));
        host.run();
    }

    Notification shown() {
        // `getNotification` returns null when no notification with id 2 is showing.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
    }

    // The notification reads "<title> (<playing label>)".
    @Test public void notificationReadsTitlePlaying() {
        send("PLAY", 0);
        assertEquals("track1.wav (playing)", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The soundboard asks for transient, duckable focus.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                shadowOf(s.getSystemService(AudioManager.class)).getLastAudioFocusRequest().durationHint);
    }

    // PLAY sent twice while playing restarts the sound from 0.
    @Test public void playTwiceRestarts() {
        send("PLAY", 0);
        // After 2000 ms the position is at least 2000; a second PLAY restarts it below 1000.
        idle(2000);
        assertTrue(s.getPosition() >= 2000);
        send("PLAY", 0);
        assertTrue(s.isPlaying() && s.getPosition() < 1000);
    }

    // PAUSE toggles, SKIP plays the next sound and its end the one after, STOP ends playback and its
    // notification; a URL sound's end stops.
    @Test public void pauseSkipStop() {
        send("PLAY", 0);
        idle(1000);
        send("PAUSE", 0);
        int at = s.getPosition();
        assertTrue(s.isPaused() && at >= 1000);
        idle(1000);
        // A paused position does not move while the clock runs.
        assertEquals(at, s.getPosition());
        send("PAUSE", 0);
        assertTrue(s.isPlaying());
        // SKIP moves from track 0 to track 1. When track 1 ends, track 2, the live stream, plays.
        send("SKIP", 0);
        assertEquals("track2.wav", s.getTrackTitle());
        assertTrue(s.isPlaying());
        idle(DeviceHost.MEDIA_MILLIS + 10);
        assertTrue(s.isPlaying() && "file:///live".equals(s.getTrackTitle()));
        send("STOP", 0);
        assertEquals(AudioService.PlaybackState.Stopped, s.getState());
        assertNull(shown());
        // A URL intent plays the sound in its data uri, and that sound's end stops playback
        // instead of advancing.
        send("PLAY", 0);
        app.startService(new Intent("com.telsafen.babbalrai.soundboard.action.URL", Uri.parse("file:///url.wav"),
                app, SoundboardService.class));
        host.run();
        idle(DeviceHost.MEDIA_MILLIS + 10);
        assertEquals(AudioService.PlaybackState.Stopped, s.getState());
    }

    // A live stream cannot seek: PLAY again and REWIND leave its position.
    @Test public void liveStreamDoesNotSeek() {
        // Track 2 is the live stream; after 2000 ms neither PLAY nor REWIND moves it back.
        send("PLAY", 2);
        idle(2000);
        send("PLAY", 2);
        send("REWIND", 2);
        assertTrue(s.isPlaying() && s.getPosition() >= 2000);
    }

    // A sound that cannot open stops playback and broadcasts ERROR.
    @Test public void missingSoundFails() {
        // Track 3 has no asset, so opening it fails.
        send("PLAY", 3);
        assertEquals(AudioService.PlaybackState.Stopped, s.getState());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.telsafen.babbalrai.broadcast.ERROR", sent.get(sent.size() - 1).getAction());
    }
}
