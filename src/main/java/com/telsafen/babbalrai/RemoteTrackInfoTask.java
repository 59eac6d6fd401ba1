/*
 * Reads tag data for a URI off the main thread with MediaMetadataRetriever, then passes the
 * resulting AssetFileInfo to the listener on the main thread.
 */
package com.telsafen.babbalrai;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file named by a URI, executed with the URI string. A file that can't be
 * read still calls back, with an empty AssetFileInfo.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, AssetFileInfo> {

    private final AssetTrackInfoTask.AssetTrackInfoListener listener;

    public RemoteTrackInfoTask(AssetTrackInfoTask.AssetTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected AssetFileInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only params[0] is read. The overload that takes a header map accepts network URIs,
            // and an unreadable source throws a RuntimeException, which is caught below.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new AssetFileInfo(retriever);
        } catch (RuntimeException ex) {
            return new AssetFileInfo();
        } finally {
            // release runs on both paths to free the retriever. Its IOException is ignored because
            // the result is already decided.
            try {
                retriever.release();
            } catch (IOException ex) {
            }
        }
    }

    @Override
    protected void onPostExecute(AssetFileInfo result) {
        listener.onFileInfoRetrieved(result);
    }
}
