/*
 * Runs each download on a new thread and tracks it in a URI-keyed map of cancel flags, which only
 * the main thread reads or changes: onStartCommand adds the entry, and the thread posts its
 * removal back through the main-looper Handler once download returns. download reports through
 * broadcasts: DOWNLOADING before connecting, then one of DOWNLOADED, CANCELLED or ERROR, each
 * carrying FROM_URI. A request whose target exists and lacks OVERWRITE gets DOWNLOADED at once,
 * with no DOWNLOADING before it. After every command and every finished download the service calls
 * stopSelf if the map is empty.
 */
package com.telsafen.babbalrai;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH + ".tmp" on a thread of its own, then renames it
 * to TO_PATH. Results are broadcast in CATEGORY_DEFAULT. The CANCEL action stops the running
 * download of FROM_URI. The service stops itself when no download runs.
 */
public class FileDownloader
  extends Service
{
  /**
   * Cancel flags of the running downloads by URI. Used on the main thread only.
   */
  private final HashMap<String, AtomicBoolean> running = new HashMap<>();
  /**
   * Bound to the main looper so that entries are removed from running on the same thread that adds
   * them.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  @Override
  public IBinder onBind(Intent anIntent)
  {
    // Returning null refuses binding; the service is used only through start commands.
    return null;
  }

  @Override
  public int onStartCommand(final Intent anIntent, int aFlags, int aStartId)
  {
    final String aFromUri = anIntent.getStringExtra("com.telsafen.babbalrai.extra.FROM_URI");
    // A CANCEL for a URI that is not running finds no flag and does nothing, so stopIfIdle below
    // may stop the service at once.
    if ("com.telsafen.babbalrai.FileDownloader.action.CANCEL".equals(anIntent.getAction()))
    {
      AtomicBoolean aCancelled = this.running.get(aFromUri);
      if (aCancelled != null)
      {
        // Only sets the flag; the download thread sees it between buffer reads and ends with
        // CANCELLED, so the map entry stays until then.
        aCancelled.set(true);
      }
    }
    else if (!this.running.containsKey(aFromUri))
    {
      // A second request for a URI already downloading is dropped, as both would write one file.
      final AtomicBoolean aCancelled = new AtomicBoolean();
      this.running.put(aFromUri, aCancelled);
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          download(anIntent, aCancelled);
          FileDownloader.this.handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              // Removal runs on the main thread so it cannot race the containsKey check in
              // onStartCommand; a new request for this URI is accepted only after this.
              FileDownloader.this.running.remove(aFromUri);
              stopIfIdle();
            }
          });
        }
      }).start();
    }
    // Right after a new download starts the map is non-empty, so this stops the service only after
    // a CANCEL or a dropped duplicate with nothing running.
    stopIfIdle();
    // START_NOT_STICKY means a killed service is not restarted without a new start, so interrupted
    // downloads are not resumed.
    return START_NOT_STICKY;
  }

  private void stopIfIdle()
  {
    if (this.running.isEmpty())
    {
      stopSelf();
    }
  }

  private void download(Intent anIntent, AtomicBoolean aCancelled)
  {
    String aFromUri = anIntent.getStringExtra("com.telsafen.babbalrai.extra.FROM_URI");
    String aToPath = anIntent.getStringExtra("com.telsafen.babbalrai.extra.TO_PATH");
    boolean aAutoplay = anIntent.getBooleanExtra("com.telsafen.babbalrai.extra.AUTOPLAY", false);
    File aTarget = new File(aToPath);
    // Without OVERWRITE an existing file is kept as the download.
    if (!anIntent.getBooleanExtra("com.telsafen.babbalrai.extra.OVERWRITE", false) && aTarget.exists())
    {
      broadcastDownloaded(aFromUri, aToPath, aAutoplay);
      return;
    }
    String aAccept = anIntent.getStringExtra("com.telsafen.babbalrai.extra.ACCEPT_HEADER");
    ArrayList<String> aUnacceptable = anIntent.getStringArrayListExtra("com.telsafen.babbalrai.extra.UNACCEPTABLE_MIME_TYPES");
    // The temp file sits beside the target, so TO_PATH never holds partial data and the final
    // rename stays within one directory.
    File aTemp = new File(aToPath + ".tmp");
    Intent aDownloading = broadcastIntent("DOWNLOADING", aFromUri);
    aDownloading.putExtra("com.telsafen.babbalrai.extra.TO_PATH", aToPath);
    sendBroadcast(aDownloading);
    HttpURLConnection aConnection = null;
    try
    {
      aConnection = (HttpURLConnection)new URL(aFromUri).openConnection();
      if (aAccept != null)
      {
        aConnection.setRequestProperty("Accept", aAccept);
      }
      // Any code other than 200 fails; for example 404 becomes the message "HTTP 404 Not Found" in
      // the ERROR broadcast.
      int aCode = aConnection.getResponseCode();
      if (aCode != HttpURLConnection.HTTP_OK)
      {
        throw new IOException("HTTP " + aCode + " " + aConnection.getResponseMessage());
      }
      String aType = aConnection.getContentType();
      // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg", so list
      // entries must be lowercase and carry no parameters to match.
      if ( (aType != null) && (aUnacceptable != null) && aUnacceptable.contains(aType.split(";")[0].trim().toLowerCase(Locale.ROOT)))
      {
        throw new IOException("Unacceptable content type " + aType);
      }
      try (InputStream aIn = aConnection.getInputStream(); OutputStream aOut = new FileOutputStream(aTemp))
      {
        byte[] aBuffer = new byte[8192];
        int aCount;
        // The flag is checked before each read, so after a cancel at most one more 8192-byte
        // buffer is written.
        while (!aCancelled.get() && ((aCount = aIn.read(aBuffer)) != -1))
        {
          aOut.write(aBuffer, 0, aCount);
        }
      }
      // The try-with-resources block has closed both streams by now, so the temp file can be
      // deleted.
      if (aCancelled.get())
      {
        aTemp.delete();
        sendBroadcast(broadcastIntent("CANCELLED", aFromUri));
      }
      else if (aTemp.renameTo(aTarget))
      {
        broadcastDownloaded(aFromUri, aToPath, aAutoplay);
      }
      else
      {
        // Thrown inside the try, so it is reported below as ERROR with this message.
        throw new IOException("Unable to move " + aTemp + " to " + aTarget);
      }
    }
    catch (IOException e)
    {
      // Runs on every failure, including ones before the temp file was created, in which case
      // delete just returns false.
      aTemp.delete();
      Intent aError = broadcastIntent("ERROR", aFromUri);
      aError.putExtra("com.telsafen.babbalrai.extra.ERROR_MESSAGE", e.getMessage());
      sendBroadcast(aError);
    }
    finally
    {
      if (aConnection != null)
      {
        aConnection.disconnect();
      }
    }
  }

  private void broadcastDownloaded(String aFromUri, String aToPath, boolean aAutoplay)
  {
    Intent aIntent = broadcastIntent("DOWNLOADED", aFromUri);
    aIntent.putExtra("com.telsafen.babbalrai.extra.TO_PATH", aToPath);
    aIntent.putExtra("com.telsafen.babbalrai.extra.AUTOPLAY", aAutoplay);
    sendBroadcast(aIntent);
  }

  private static Intent broadcastIntent(String aResult, String aFromUri)
  {
    // For example the result "ERROR" gives the action
    // "com.telsafen.babbalrai.FileDownloader.broadcast.ERROR"; every category of an intent must
    // match a receiver's filter, so filters need CATEGORY_DEFAULT as well.
    Intent aIntent = new Intent("com.telsafen.babbalrai.FileDownloader.broadcast." + aResult);
    aIntent.addCategory(Intent.CATEGORY_DEFAULT);
    aIntent.putExtra("com.telsafen.babbalrai.extra.FROM_URI", aFromUri);
    return aIntent;
  }
}
