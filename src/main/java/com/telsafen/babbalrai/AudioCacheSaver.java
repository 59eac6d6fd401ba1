/*
 * Saves an AudioCacheMap handed over in an intent. The IntentService worker writes it with writeTo
 * into a private app file, then broadcasts the outcome.
 */
package com.telsafen.babbalrai;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map under FILENAME in the app's files, then broadcasts SAVED or ERROR
 * with FILENAME.
 */
public class AudioCacheSaver
  extends IntentService
{
  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent aIntent)
  {
    String aFileName = aIntent.getStringExtra("com.telsafen.babbalrai.extra.FILENAME");
    AudioCacheMap aCache = aIntent.getParcelableExtra("com.telsafen.babbalrai.extra.AUDIO_CACHE");
    String aAction = "com.telsafen.babbalrai.AudioCacheSaver.broadcast.SAVED";
    // Without MODE_APPEND the file is replaced, so each save holds exactly one snapshot of the
    // map.
    try (DataOutputStream aOut = new DataOutputStream(new BufferedOutputStream(openFileOutput(aFileName, MODE_PRIVATE))))
    {
      aCache.writeTo(aOut);
    }
    catch (IOException e)
    {
      // Only the action changes on failure; FILENAME is still attached, so receivers can tell
      // which save failed.
      aAction = "com.telsafen.babbalrai.AudioCacheSaver.broadcast.ERROR";
    }
    Intent aResult = new Intent(aAction);
    aResult.addCategory(Intent.CATEGORY_DEFAULT);
    aResult.putExtra("com.telsafen.babbalrai.extra.FILENAME", aFileName);
    sendBroadcast(aResult);
  }
}
