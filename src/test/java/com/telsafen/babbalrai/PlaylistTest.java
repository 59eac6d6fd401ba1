/*
 * Unit-tests Playlist navigation, shuffling and the PlaylistFile round trip without the activity.
 * `list` builds a playlist through the expander with a given repeat mode. `walk` turns a string of
 * steps into the indices it visits, so one assert checks a whole sequence. Each walk starts at
 * index 0.
 */
package com.telsafen.babbalrai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telsafen.babbalrai.Playlist.PlaylistFile;
import com.telsafen.babbalrai.Playlist.RepeatMode;
import com.telsafen.babbalrai.Playlist.TriggerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds n tracks using "t" + i as uri, title and description. Track 0 is a live stream and
     * the rest are audio. The mode is set on the expander before `expand` so the built playlist
     * carries it.
     */
    private static Playlist list(int n, RepeatMode mode) {
        String[] s = new String[n], kinds = new String[n];
        for (int i = 0; i < n; i++) {
            s[i] = "t" + i;
            kinds[i] = i == 0 ? "LIVE_STREAM" : "AUDIO";
        }
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "title");
        e.repeatMode = mode;
        return e.expand(s, s, s, kinds).build();
    }

    // a = automatic advance, m = manual advance, p = previous; each step gives the index, or x when refused.
    private static String walk(Playlist p, String steps) {
        StringBuilder b = new StringBuilder();
        for (char c : steps.toCharArray()) {
            boolean ok = c == 'p' ? p.previous() : p.advance(c == 'a' ? TriggerType.AUTOMATIC : TriggerType.MANUAL);
            b.append(ok ? String.valueOf(p.currentIndex()) : "x");
        }
        return b.toString();
    }

    // advance/previous under each repeat mode and trigger, in sequential and shuffled order.
    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        // OFF: a→1, m→2, and a refuses at the end. Then p→1, p→0, and p refuses at the start.
        assertEquals("12x10x", walk(list(3, RepeatMode.OFF), "amappp"));
        // ONE_TRACK: automatic advances stay on 0 while manual ones move to 1 and 2 and then
        // refuse. Previous then goes 1, 0 and refuses.
        assertEquals("0012x10x", walk(list(3, RepeatMode.ONE_TRACK), "aammmppp"));
        // ALL_TRACKS wraps both ways: p from 0 goes to 2, then a→0, m→1, a→2.
        assertEquals("2012", walk(list(3, RepeatMode.ALL_TRACKS), "pama"));
        Playlist shuffled = list(3, RepeatMode.ALL_TRACKS);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Steps follow the order 2,0,1 from track 2: a→0, m→1, a wraps to 2, and p goes back to 1.
        shuffled.order = new ArrayList<>(Arrays.asList(2, 0, 1));
        shuffled.setCurrentIndex(2);
        assertEquals("0121", walk(shuffled, "amap"));
    }

    // shuffle keeps the current track first and current, and the order is a permutation.
    @Test
    public void shuffleKeepsCurrentTrack() {
        // With 20 tracks and the current one at 7, the shuffle must keep 7 current and first in
        // the order.
        Playlist p = list(20, RepeatMode.OFF);
        p.setCurrentIndex(7);
        p.shuffle();
        assertEquals(7, p.currentIndex());
        assertEquals(7, (int) p.order.get(0));
        // The sorted order equals a fresh playlist's order, so the shuffled order is a permutation
        // of it.
        List<Integer> sorted = new ArrayList<>(p.order);
        Collections.sort(sorted);
        assertEquals(list(20, RepeatMode.OFF).order, sorted);
    }

    // A written file loads back to an equal playlist; a missing one throws, an unreadable one ends in ERROR.
    @Test
    public void playlistFileRoundTripAndErrors() throws Exception {
        // Non-default mode, folder, album and order are set so the round trip compares them too.
        Playlist p = list(3, RepeatMode.ALL_TRACKS);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.folder = "sounds";
        p.items.get(1).album = "album";
        p.setCurrentIndex(2);
        p.shuffle();
        PlaylistFile out = new PlaylistFile(p);
        try (DataOutputStream d = new DataOutputStream(app.openFileOutput("p.json", 0))) {
            out.write(d);
        }
        PlaylistFile in = new PlaylistFile();
        // A good load sets the state DONE and keeps the written timestamp. The rebuilt Playlist
        // equals the original.
        in.load(app, "p.json");
        assertEquals(PlaylistFile.FileState.DONE, in.state);
        assertEquals(out.timestamp, in.timestamp);
        assertEquals(p, new Playlist(in, app));

        // A missing file throws out of `load` rather than setting a state.
        assertThrows(FileNotFoundException.class, () -> new PlaylistFile().load(app, "none.json"));
        try (DataOutputStream d = new DataOutputStream(app.openFileOutput("p.json", 0))) {
            // Truncated JSON is read by the same `in`, which ends in ERROR without throwing.
            d.writeBytes("{\"items\":");
        }
        in.load(app, "p.json");
        assertEquals(PlaylistFile.FileState.ERROR, in.state);
    }
}
