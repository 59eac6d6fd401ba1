/*
 * Holds the title, artist, album, year and length of one audio file, either read from a
 * MediaMetadataRetriever or left blank when the file could not be read.
 */
package com.telsafen.babbalrai;

import android.media.MediaMetadataRetriever;

/**
 * Tags read from an audio file. A tag the file lacks stays null; duration is in milliseconds, 0
 * when unknown.
 */
public class AssetFileInfo {

    public String title;
    public String artist;
    public String album;
    public String year;
    public long duration;

    /**
     * Blank info, with every tag null and duration 0, used when reading fails.
     */
    AssetFileInfo() {
    }

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    AssetFileInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (millis != null) {
            // The retriever gives the duration as text in milliseconds, for example "215000",
            // which becomes 215000.
            duration = Long.parseLong(millis);
        }
    }
}
