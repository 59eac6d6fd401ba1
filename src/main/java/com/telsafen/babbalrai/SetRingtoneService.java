/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the
 * AudioItem, asset folder and ringtone type from the extras. copyAudio then streams the audio from
 * openAudio into the matching public folder, and the copy is inserted into MediaStore with flags
 * for its type and set as the default. Every step sits in one try block, so any exception,
 * including a missing AudioItem, ends in the ERROR broadcast rather than a crash.
 */
package com.telsafen.babbalrai;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers the copy in
 * MediaStore and makes it the default sound of that type. Broadcasts RINGTONE_SET when done, or
 * ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.telsafen.babbalrai.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.telsafen.babbalrai.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.telsafen.babbalrai.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.telsafen.babbalrai.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.telsafen.babbalrai.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // A missing type extra means TYPE_RINGTONE. The same value picks the folder and
            // decides which IS_ flag below is true.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            File copy = copyAudio(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the copied file's name alone, not from its content.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(copy.getName()));
            // Exactly one of the three flags is true for the ringtone, notification and alarm
            // types; any other type leaves all three false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
            // insert can return null. The plain file URI is then set as the default instead of a
            // MediaStore URI.
            if (uri == null) {
                uri = Uri.fromFile(copy);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (Exception ex) {
            result = new Intent(ACTION_ERROR);
        }
        // The DEFAULT category is added to both the success and the error broadcast, so receivers
        // must match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Copies the item's audio into the public folder for the type, under the uri's file name. An
     * asset is opened in folder (null or "" for the asset root).
     */
    private File copyAudio(AudioItem item, String folder, int type) throws IOException {
        // Ringtones is the fallback, so TYPE_RINGTONE and any type other than notification or
        // alarm land there.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is ignored. An existing folder is fine, and a folder that can't be
        // made fails later at FileOutputStream with an IOException.
        dir.mkdirs();
        File copy = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in = openAudio(item, folder);
        // The nested try blocks close the output before the input, and they close the input even
        // when the output file can't be opened.
        try {
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8192-byte chunks until read returns -1 at the end of the stream,
                // writing only the count bytes actually read.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return copy;
    }

    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        // Assets are checked first and opened relative to folder. Otherwise http and https URIs
        // are read over the network, and every other scheme goes to the ContentResolver.
        if (item.isAsset()) {
            return getAssets().open(item.assetPath(folder));
        }
        Uri uri = Uri.parse(item.uri);
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            return new URL(item.uri).openStream();
        }
        return getContentResolver().openInputStream(uri);
    }
}
