/*
 * Tests setting a track as ringtone, notification or alarm sound from the row long-press menu.
 * Setup installs a provider at the "media" authority and mounts external storage. It grants the
 * write permission, sets a GSM phone type and allows write-settings. It then starts the activity
 * on a saved playlist of an asset, a live stream and a missing asset. After each pick, `host.run`
 * delivers the intents to SetRingtoneService. `assertSound` checks the default URI, the MediaStore
 * row, the copied file and the last broadcast.
 */
package com.telsafen.babbalrai;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /** The device's MediaStore, keeping the rows inserted. */
    public static class MediaStore extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The first row gets id 0, the second 1, and so on.
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    private DeviceHost host;
    private Audio212329 activity;
    private MediaStore media;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under the "media" authority, so inserts into MediaStore's content URIs reach
        // this provider.
        media = Robolectric.setupContentProvider(MediaStore.class, "media");
        host = new DeviceHost();
        activity = TrackInfoTest.start(host, "track1.wav", "http://localhost/live", "missing.wav").get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Allowed by default; `writeSettingsScreen` switches it to MODE_ERRORED first.
        writeSettings(AppOpsManager.MODE_ALLOWED);
    }

    /** The user's choice on the system write-settings screen. */
    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS op for this app's uid and package.
        shadowOf(activity.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    private Intent lastBroadcast() {
        // Takes the newest recorded broadcast. With none recorded, `get` throws.
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /** The type's default is the MediaStore row, marked flag, of a copy in dir holding the track's bytes. */
    private void assertSound(int type, String dir, String flag) throws Exception {
        // The type's default URI ends in the id `insert` returned, which picks that row.
        ContentValues row = media.rows.get((int) ContentUris.parseId(getActualDefaultRingtoneUri(activity, type)));
        // The copy sits in the type's public directory under the asset's file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(dir), "track1.wav");
        assertEquals(copy.getPath(), row.getAsString("_data"));
        assertTrue(row.getAsBoolean(flag));
        // The copy holds exactly the asset's bytes.
        assertArrayEquals(activity.getAssets().open("track1.wav").readAllBytes(), Files.readAllBytes(copy.toPath()));
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, lastBroadcast().getAction());
        assertTrue(lastBroadcast().hasCategory(Intent.CATEGORY_DEFAULT));
    }

    // Set a track as the ringtone, the notification sound and the alarm.
    @Test
    public void setsEachSound() throws Exception {
        // Rows accumulate over the three picks, and each type's default points at its own row.
        TrackInfoTest.pick(activity, 0, R.string.audio_context_menu_ringtone);
        host.run();
        assertSound(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, Media.IS_RINGTONE);
        TrackInfoTest.pick(activity, 0, R.string.audio_context_menu_notification_sound);
        host.run();
        assertSound(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, Media.IS_NOTIFICATION);
        TrackInfoTest.pick(activity, 0, R.string.audio_context_menu_alarm_sound);
        host.run();
        assertSound(TYPE_ALARM, Environment.DIRECTORY_ALARMS, Media.IS_ALARM);
    }

    // Without write-settings the confirm dialog opens the system screen; granted there, the sound is set.
    @Test
    public void writeSettingsScreen() throws Exception {
        // With write-settings refused, the confirm dialog's positive button starts the system
        // screen for a result.
        writeSettings(AppOpsManager.MODE_ERRORED);
        TrackInfoTest.pick(activity, 0, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the main looper runs here, letting the click start the screen.
        DeviceHost.idle();
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.getAction());
        // The screen is opened for this package through a "package:" data URI.
        assertEquals("package:" + activity.getPackageName(), screen.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The mode is allowed before the result arrives, so the activity's check passes on return.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, null);
        host.run();
        assertSound(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, Media.IS_NOTIFICATION);
    }

    // A live stream and unmounted storage are refused with their toasts; a missing asset ends in ERROR.
    @Test
    public void refusals() throws Exception {
        String alarm = activity.getString(R.string.alarm_sound);
        // Row 1 is a live stream: the pick is refused with a toast naming the alarm sound.
        TrackInfoTest.pick(activity, 1, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, alarm), ShadowToast.getTextOfLatestToast());
        // Row 2's asset is missing, so the service runs and ends with an ERROR broadcast.
        TrackInfoTest.pick(activity, 2, R.string.audio_context_menu_alarm_sound);
        host.run();
        assertEquals(SetRingtoneService.ACTION_ERROR, lastBroadcast().getAction());
        // With storage unmounted the pick is refused with a toast. Running the host afterwards
        // leaves no default alarm.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        TrackInfoTest.pick(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, alarm), ShadowToast.getTextOfLatestToast());
        host.run();
        assertNull(getActualDefaultRingtoneUri(activity, TYPE_ALARM));
    }
}
