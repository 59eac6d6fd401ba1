/*
 * Adds a live-stream flag to MediaPlayer, so callers can ask whether seeking is allowed.
 */
package com.telsafen.babbalrai;

import android.media.MediaPlayer;

/**
 * MediaPlayer that knows whether its source is a live stream, which cannot seek.
 */
public class AudioPlayer extends MediaPlayer {

    public enum PlaybackFeature { SEEK_TO }

    /**
     * Set by the service for each source it opens.
     */
    boolean liveStream;

    public boolean supports(PlaybackFeature feature) {
        // Only SEEK_TO depends on the flag.
        return feature != PlaybackFeature.SEEK_TO || !liveStream;
    }
}
