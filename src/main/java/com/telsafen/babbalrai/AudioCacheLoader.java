/*
 * Runs on the IntentService worker thread. It opens the named file from the app's private files
 * and decodes it with AudioCacheMap.readFrom. It answers with a broadcast carrying either the map
 * or an error action.
 */
package com.telsafen.babbalrai;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved under FILENAME and broadcasts LOADED with FILENAME and AUDIO_CACHE, or ERROR
 * with FILENAME. A file not saved yet loads as an empty map.
 */
public class AudioCacheLoader
  extends IntentService
{
  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent aIntent)
  {
    String aFileName = aIntent.getStringExtra("com.telsafen.babbalrai.extra.FILENAME");
    Intent aResult = new Intent("com.telsafen.babbalrai.AudioCacheLoader.broadcast.LOADED");
    // try-with-resources closes the stream on every path, including when readFrom throws partway
    // through the file.
    try (DataInputStream aIn = new DataInputStream(new BufferedInputStream(openFileInput(aFileName))))
    {
      aResult.putExtra("com.telsafen.babbalrai.extra.AUDIO_CACHE", AudioCacheMap.readFrom(aIn));
    }
    catch (FileNotFoundException e)
    {
      aResult.putExtra("com.telsafen.babbalrai.extra.AUDIO_CACHE", new AudioCacheMap());
    }
    catch (IOException | IllegalArgumentException e)
    {
      // IllegalArgumentException comes from a status name that ItemStatus does not know; on error
      // no map is attached and only the action changes.
      aResult.setAction("com.telsafen.babbalrai.AudioCacheLoader.broadcast.ERROR");
    }
    aResult.addCategory(Intent.CATEGORY_DEFAULT);
    aResult.putExtra("com.telsafen.babbalrai.extra.FILENAME", aFileName);
    sendBroadcast(aResult);
  }
}
