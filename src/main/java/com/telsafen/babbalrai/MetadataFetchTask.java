/*
 * Builds the status-page URL from the stream URI's host and port, fetches it with a browser
 * User-Agent and 15-second timeouts, and passes the whole body to parse. Every failure, whether an
 * HTTP error code or an IOException, becomes StreamMetadata.empty(), so the callback gets a result
 * in all cases through onPostExecute. parse is a static, package-private step that works on a
 * string alone.
 */
package com.telsafen.babbalrai;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page (http://host:port/7.html) of a live stream, executed with the
 * stream's URI. A failed fetch or an unreadable page gives StreamMetadata.empty().
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata> {

    /**
     * Used for both the connect and the read timeout, so a stalled server ends in an IOException
     * and an empty result rather than a hung fetch.
     */
    private static final int TIMEOUT_MS = 15000;

    private final StreamMetadata.StreamMetadataCallback callback;

    public MetadataFetchTask(StreamMetadata.StreamMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            Uri stream = Uri.parse(params[0]);
            // Always plain http, even for an https stream; getPort gives -1 when the URI names no
            // port, and URL then uses the protocol default of 80. A stream on port 8000 maps to
            // port 8000, path /7.html.
            URL page = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection)page.openConnection();
            // SHOUTcast servers answer 7.html with HTML only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Only 4xx and 5xx codes give up here; any other code goes on to read the body.
            if (connection.getResponseCode() >= 400) {
                return StreamMetadata.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int count; (count = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, count);
            }
            in.close();
            // The whole body is decoded as UTF-8 before parsing.
            return parse(body.toString("UTF-8"));
        } catch (IOException ex) {
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        // Receives either the parsed metadata or the empty result.
        callback.onMetadataRetrieved(result);
    }

    /**
     * Parses a 7.html body, "currentlisteners,streamstatus,peaklisteners,maxlisteners,
     * uniquelisteners,bitrate,songtitle" inside HTML tags. The song title keeps any commas. Fewer
     * than seven fields or a non-numeric count gives StreamMetadata.empty().
     */
    static StreamMetadata parse(String body) {
        // Tags are stripped first, then the limit of 7 stops splitting after the sixth comma.
        // "<body>3,1,10,100,5,128,Band - Song, Live</body>" gives counts 3,1,10,100,5,128 and the
        // title "Band - Song, Live".
        String[] fields = body.replaceAll("<[^>]*>", "").split(",", 7);
        if (fields.length < 7) {
            return StreamMetadata.empty();
        }
        try {
            // The title is built first, but a bad count in any later field throws it away along
            // with everything else.
            StreamMetadata result = new StreamMetadata(fields[6].trim());
            // Each field is trimmed, so " 12 " parses as 12.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException ex) {
            return StreamMetadata.empty();
        }
    }
}
