/*
 * Carries the listener counts, bitrate and title read from a stream server's status page to a
 * StreamMetadataCallback. The public counters start at 0 and are set after construction, while the
 * package-private constructor fixes only the title.
 */
package com.telsafen.babbalrai;

/**
 * Status of a SHOUTcast stream as read from its server's 7.html page.
 */
public class StreamMetadata {

    /**
     * Receives the metadata of a fetch, or empty() when it failed.
     */
    public interface StreamMetadataCallback {
        void onMetadataRetrieved(StreamMetadata result);
    }

    /**
     * This instance has an empty title and all counters at 0, exactly like unfilled data, so only
     * a reference check against empty() marks a failed fetch.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String streamTitle;

    StreamMetadata(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    /**
     * The current song title, "" when the server gave none.
     */
    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * The one shared instance that stands for no metadata; callers compare it by reference.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}
