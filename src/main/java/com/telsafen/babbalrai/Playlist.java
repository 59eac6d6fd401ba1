/*
 * Holds a playlist's metadata and AudioItems and moves a current track through them under shuffle
 * and repeat modes. advance and previous map the current item index to a play position (its place
 * in order under SHUFFLE, the index itself otherwise), step that position and map it back,
 * wrapping only under ALL_TRACKS. PlaylistExpander builds a Playlist from parallel string arrays
 * and sets its order; PlaylistFile writes a Playlist as one JSON object, and after its load the
 * Playlist(PlaylistFile, Context) constructor copies the read fields. Both helpers keep a volatile
 * state field that another thread can set to CANCELLED, which they check while working.
 */
package com.telsafen.babbalrai;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * A list of tracks with a current track and a play order. The current track is kept as an item
 * index; {@code order} is the play order under SHUFFLE, and SEQUENTIAL plays the items in turn.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum TriggerType { MANUAL, AUTOMATIC }

    public enum ExpandMode { AUTOMATIC }

    public String id, title, creator, annotation, info, image;
    /** Asset uris are relative to this folder; null or "" means the root of the assets. */
    public String folder;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indices. */
    public ArrayList<Integer> order = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not copied by the PlaylistFile constructor, not written by PlaylistFile and not compared by
     * equals.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * An item index, not a play position; it may hold an out-of-range value, which currentIndex
     * reports as -1.
     */
    private int current;

    /**
     * Used by PlaylistExpander.build and PlaylistFile.load, which fill the fields directly.
     */
    Playlist() {
    }

    /**
     * Builds the playlist that {@link PlaylistFile#load} read.
     */
    public Playlist(PlaylistFile file, Context context) {
        // file.playlist stays null until load reaches DONE, so this must follow a successful load.
        Playlist p = file.playlist;
        id = p.id; title = p.title; creator = p.creator; annotation = p.annotation;
        info = p.info; image = p.image; folder = p.folder;
        // items and order are the same list objects as in the loaded playlist, so changes to one
        // show in the other.
        items = p.items; order = p.order; current = p.current;
        shuffleMode = p.shuffleMode; repeatMode = p.repeatMode;
    }

    /**
     * Nothing to prepare: the items are compared by what they hold, with no file to open first.
     */
    public static void prepareFiles() {
    }

    /**
     * This app keeps its playlist through the playlist manager, so this is the resource setting.
     */
    public static boolean hasSavedPlaylist(Context context) {
        // The answer comes from a boolean resource, not from any file on disk.
        return context.getResources().getBoolean(R.bool.playlist_is_saved);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // Rejects negatives as well, so the -1 from currentIndex is never a valid index.
        return index >= 0 && index < items.size();
    }

    /**
     * True when index is the current track.
     */
    public boolean hasIndex(int index) {
        // A stored current that is out of range matches no index, because isValidIndex is checked
        // first.
        return isValidIndex(index) && index == current;
    }

    public AudioItem getItem(int index) {
        // Out-of-range indices give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex());
    }

    /**
     * The item index of the current track, -1 when there is none.
     */
    public int currentIndex() {
        // With 5 items and a stored 7, this returns -1.
        return isValidIndex(current) ? current : -1;
    }

    public void setCurrentIndex(int itemIndex) {
        // Stored without a range check; an invalid value makes advance start again at the first
        // play position, since positionOf gives -1 and -1 + 1 = 0.
        current = itemIndex;
    }

    /**
     * A new random order that starts with the current track, so it stays current.
     */
    public void shuffle() {
        int cur = currentIndex();
        // Rebuilding the identity order first means order lists every current index exactly once,
        // even if items changed since the last order was made.
        resetOrder();
        Collections.shuffle(order);
        if (cur != -1) {
            // Integer.valueOf makes this remove by value; remove(int) would remove by position
            // instead. Items 0..3 with current 2 shuffled to [3,0,2,1] become [2,3,0,1].
            order.remove(Integer.valueOf(cur));
            order.add(0, cur);
        }
    }

    /**
     * Moves to the next track. Returns false, staying on the last track, when the list ends (OFF
     * or a manual step under ONE_TRACK). ONE_TRACK replays the track on the automatic trigger.
     */
    public boolean advance(TriggerType trigger) {
        // An empty list leaves current untouched.
        if (items.isEmpty()) {
            return false;
        }
        // current stays the same and true is returned, so the caller replays the track; with no
        // current track the normal step below runs instead.
        if (trigger == TriggerType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex() != -1) {
            return true;
        }
        // Sequential, 4 items, current 3 gives pos 4, past the end; under SHUFFLE with order
        // [2,3,0,1] and current 1, positionOf gives 3 and pos is again 4.
        int pos = positionOf(currentIndex()) + 1;
        if (pos >= items.size()) {
            // OFF, and ONE_TRACK on a manual step, stop here with current unchanged.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            pos = 0;
        }
        current = itemAt(pos);
        return true;
    }

    /**
     * Moves to the previous track, wrapping under ALL_TRACKS; otherwise false at the first.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, positionOf gives -1 and pos becomes -2, which also counts as
        // before the first.
        int pos = positionOf(currentIndex()) - 1;
        if (pos < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps to the last play position, which under SHUFFLE is the last entry of order.
            pos = items.size() - 1;
        }
        current = itemAt(pos);
        return true;
    }

    private int positionOf(int itemIndex) {
        // Under SHUFFLE this is -1 when the index is not in order, as happens when there is no
        // current track.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(itemIndex) : itemIndex;
    }

    private int itemAt(int position) {
        // Under SHUFFLE, position must be within order, which then needs one entry per item, as
        // resetOrder and shuffle give.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    private void resetOrder() {
        // The identity order 0..n-1, which is also the play order that SEQUENTIAL uses.
        order = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * The same playlist by id, whatever its content.
     */
    public boolean matches(Playlist other) {
        // Two playlists whose ids are both null also match.
        return other != null && Objects.equals(id, other.id);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist p = (Playlist) o;
        // Compares every stored field except playerState.
        return Objects.equals(id, p.id) && Objects.equals(title, p.title) && Objects.equals(creator, p.creator)
                && Objects.equals(annotation, p.annotation) && Objects.equals(info, p.info)
                && Objects.equals(image, p.image) && Objects.equals(folder, p.folder)
                && Objects.equals(items, p.items) && Objects.equals(order, p.order) && current == p.current
                && shuffleMode == p.shuffleMode && repeatMode == p.repeatMode;
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields equals compares, so equal playlists still hash alike.
        return Objects.hash(id, title, folder, items, order, current);
    }

    /**
     * Builds a playlist from the parallel track arrays.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { IDLE, PENDING, RUNNING, EXPANDED, CANCELLED }

        public String id, title, creator, annotation, info, image, className;
        public ArrayList<AudioItem> items;
        /**
         * Volatile, so a cancel from another thread is seen by the checks inside expand; it starts
         * at PENDING, not IDLE.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Set when expand finishes, including when items ended up null.
         */
        public long timestamp;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * The expander reads no resources itself: callers pass the arrays to expand.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * One item per index of the parallel arrays; items stays null unless all four have one
         * length. A cancel stops it before EXPANDED.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the call leaves items and state as they were.
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            // Cleared first, so a run whose arrays don't line up leaves null rather than the
            // previous run's items.
            items = null;
            // For example 3 files with 2 titles leaves items null, yet state still becomes
            // EXPANDED.
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    // Checked before each item; a cancel midway leaves the first i items, state
                    // CANCELLED and timestamp unchanged.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // types[i] must be the exact name of an AudioItem.Kind constant, case
                    // included.
                    builder.kind = AudioItem.Kind.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            state = ExpanderState.EXPANDED;
            return this;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * The playlist of the items so far, in sequential order, shuffled when shuffleMode says so.
         */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id; p.title = title; p.creator = creator; p.annotation = annotation;
            p.info = info; p.image = image;
            if (items != null) {
                // Copied, so a later expand on this expander does not change the playlist's list;
                // with null items the playlist keeps its empty list.
                p.items = new ArrayList<>(items);
            }
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // current is left at 0, so the first item is current when there are items, and shuffle
            // then keeps item 0 at the head of order.
            p.resetOrder();
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }

        public Playlist toPlaylist() {
            // Same as build, and a new Playlist on each call.
            return build();
        }
    }

    /**
     * A playlist kept as JSON text in the app's files, with the time it was made.
     */
    public static class PlaylistFile {

        public enum FileState { IDLE, READING, WRITING, DONE, CANCELLED, ERROR }

        /**
         * Volatile, so a state set from another thread, such as CANCELLED, is seen by load.
         */
        public volatile FileState state = FileState.IDLE;
        /** When the playlist was handed over to be saved, in milliseconds. */
        public long timestamp;
        /**
         * Null until the playlist constructor sets it or load reaches DONE.
         */
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            timestamp = System.currentTimeMillis();
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            // playlist must be set, either through the constructor or by an earlier load.
            Playlist p = playlist;
            try {
                JSONArray jsonItems = new JSONArray();
                for (AudioItem item : p.items) {
                    // JSONObject.put removes a key whose value is null, so missing fields are left
                    // out, and load reads them back as null through optString with a null default.
                    jsonItems.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("kind", item.kind.name()));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", p.id).put("title", p.title)
                        .put("creator", p.creator).put("annotation", p.annotation).put("info", p.info)
                        .put("image", p.image).put("folder", p.folder).put("items", jsonItems)
                        .put("order", new JSONArray(p.order)).put("current", p.current)
                        .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name());
                // Only the UTF-8 JSON text is written, with no length prefix, so load reads the
                // file to its end.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so callers deal with IOException alone.
                throw new IOException(e);
            }
        }

        /**
         * Reads the file name from the app's files. A missing file throws FileNotFoundException;
         * text that is not a playlist ends in ERROR.
         */
        public void load(Context context, String name) throws IOException {
            // If reading throws, state stays READING.
            state = FileState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // Cancellation is checked only after the whole file has been read; the previous
            // playlist is kept.
            if (isCancelled()) {
                return;
            }
            try {
                // items, order, current, shuffleMode, repeatMode and timestamp are required
                // through the get methods, so any missing one ends in ERROR, while the metadata
                // fields are optional.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.creator = json.optString("creator", null);
                p.annotation = json.optString("annotation", null);
                p.info = json.optString("info", null);
                p.image = json.optString("image", null);
                p.folder = json.optString("folder", null);
                JSONArray jsonItems = json.getJSONArray("items");
                for (int i = 0; i < jsonItems.length(); i++) {
                    JSONObject o = jsonItems.getJSONObject(i);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = o.optString("uri", null);
                    builder.title = o.optString("title", null);
                    builder.description = o.optString("description", null);
                    // kind is required, and it must be the exact name of a Kind constant.
                    builder.kind = AudioItem.Kind.valueOf(o.getString("kind"));
                    AudioItem item = builder.build();
                    // These fields are set on the built item, since the builder here is given only
                    // uri, title, description and kind.
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                JSONArray jsonOrder = json.getJSONArray("order");
                for (int i = 0; i < jsonOrder.length(); i++) {
                    p.order.add(jsonOrder.getInt(i));
                }
                // Not range-checked; an out-of-range value shows up as -1 from currentIndex.
                p.current = json.getInt("current");
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                timestamp = json.getLong("timestamp");
                // playlist and DONE are set only after every field has parsed, so an ERROR keeps
                // any earlier playlist.
                playlist = p;
                state = FileState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.ERROR;
            }
        }
    }
}
