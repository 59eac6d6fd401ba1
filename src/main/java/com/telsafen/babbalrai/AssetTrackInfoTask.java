/*
 * Reads one asset's audio tags in the background. doInBackground opens a MediaMetadataRetriever on
 * the descriptor's byte range, builds an AssetFileInfo, and always releases the retriever and
 * closes the descriptor. onPostExecute then passes the result to the listener.
 */
package com.telsafen.babbalrai;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, executed with its AssetFileDescriptor, which it closes. A file that
 * can't be read still calls back, with an empty AssetFileInfo.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, AssetFileInfo> {

    /**
     * Receives the tags on the main thread; also used by RemoteTrackInfoTask.
     */
    public interface AssetTrackInfoListener {
        void onFileInfoRetrieved(AssetFileInfo result);
    }

    private final AssetTrackInfoListener listener;

    public AssetTrackInfoTask(AssetTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected AssetFileInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit the read to this asset's slice of the file the descriptor
            // points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new AssetFileInfo(retriever);
        } catch (RuntimeException ex) {
            return new AssetFileInfo();
        } finally {
            // Both cleanups sit in finally, so they run on success and failure alike; each has its
            // own try, so a failing release doesn't skip closing the descriptor.
            try {
                retriever.release();
            } catch (IOException ex) {
            }
            try {
                afd.close();
            } catch (IOException ex) {
            }
        }
    }

    @Override
    protected void onPostExecute(AssetFileInfo result) {
        listener.onFileInfoRetrieved(result);
    }
}
