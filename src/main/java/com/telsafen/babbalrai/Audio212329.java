/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback through a bound AudioService using start intents
 * and direct calls. The list comes either from a saved JSON file loaded by
 * Audio212329_PlaylistManager or from four parallel string arrays in resources. The manager
 * answers by broadcasts, which PlaylistManagerReceiver turns into a new playlist that is also
 * handed to the service. Playback changes flow back through AudioServiceReceiver, which updates
 * the title, buttons and seek bar only while the service plays this activity's list. Services are
 * bound and receivers registered in onStart and released in onStop, so most uses first check them
 * for null. Shuffle and repeat modes live in SharedPreferences and are reapplied to each new
 * playlist, and the track context menu drives ringtone setting, sharing, track info and cache
 * downloads.
 */
package com.telsafen.babbalrai;

import android.Manifest.permission;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays audios with a play/pause button and seekbar UI.
 */
public class Audio212329
        extends AndromoActivity
        implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.TrackContextListener {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //   ANALYTICS OVERRIDES
    ////////////////////////////////////////////////////////////////////////////////////////////////

    //region Analytics overrides

    /**
     *
     * @return the activity title for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio212329_activity_title);
    }


    /**
     *
     * @return the activity type for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    //endregion Analytics overrides


    private String buildTitle(AudioItem item) {
        // Builds share text for an item. With a title, any non-empty album, artist and year follow
        // in parentheses, then the URI after a space. For example, title "Song", artist "Band",
        // year "1999" and URI "a.mp3" give "Song (Band, 1999) a.mp3". Without a title, only the
        // URI is used. A null item, or one with neither a title nor a URI, gives an empty string.
        String s = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    s = itemTitle + " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                } else {
                    s = itemTitle;
                }
                if (item.hasUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to format resource, while an empty result
        // stays empty. The share handlers test for length zero and then fall back to the default
        // source name, so an item with neither a title nor a URI still produces share text.
        return s.length() > 0 ? getString(R.string.listening_to, s) : s;
    }


    /**
     * First of two permission steps for setting a sound. The codes 1, 2 and 3 stand for ringtone,
     * notification and alarm, and the track index rides along in pendingPermissionArg. The pair is
     * stored before anything else, so that onRequestPermissionsResult and onActivityResult can
     * resume with the same track once the system answers. When storage write permission is already
     * granted, setAsSound runs at once and the pending pair is cleared.
     */
    private void requestSoundPermission(final int soundType, final int trackIndex) {
        pendingPermissionCode = soundType;
        pendingPermissionArg = trackIndex;
        // The sound-type code doubles as the permission request code, so cases 1 to 3 in
        // onRequestPermissionsResult map straight back to ringtone, notification and alarm.
        if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {

                // One listener serves both dialog buttons and tells them apart by the which
                // argument. Only the positive button goes on to the system permission prompt.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionCode still holds soundType here, because it was
                                // stored on entry and only the negative and cancel paths reset it.
                                ActivityCompat.requestPermissions(Audio212329.this,
                                        new String[]{permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending pair so that no later callback acts
                                // on a stale track index. Cancelling by back press is handled by
                                // the cancel listener below in the same way.
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

            } else {
                // With no rationale to show, the system prompt is requested directly. The answer
                // arrives in onRequestPermissionsResult with soundType as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Any code outside 1 to 3 falls through without setting a sound, but the pending pair
            // is still cleared below.
            switch (soundType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingPermissionArg = -1;
        }
    }


    /**
     * Used instead of requestSoundPermission when canWriteSettings is false, that is on API 23 and
     * later without the write-settings grant. Confirming opens the system write-settings screen
     * for this package with REQUEST_ACTION_SOUND_SETTINGS. When that screen returns,
     * onActivityResult checks the grant again and, if it is now given, continues into
     * requestSoundPermission with the stored code and track index.
     */
    private void requestSettingsPermission(final int soundType, final int trackIndex) {
        pendingPermissionCode = soundType;
        pendingPermissionArg = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI names the application package, which must match this
                        // app's package id for the settings screen to show this app's switch.
                        intent.setData(Uri.parse("package:com.telsafen.babbalrai"));
                        // Started for a result so that onActivityResult learns when the user
                        // leaves the settings screen and can resume the pending sound request.
                        startActivityForResult(intent, REQUEST_ACTION_SOUND_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }


    /**
     * Asks the PlaylistManager service to read the saved playlist file, passing maxAgeMillis as an
     * extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
     * PlaylistManagerReceiver handles. onCreate passes one day, or 0 while track info is being
     * shown or fetched, and onRestart passes one day.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent playlistManagerIntent = new Intent(ACTION_LOAD, null, this, Audio212329_PlaylistManager.class);
        playlistManagerIntent.putExtra(EXTRA_FILENAME, PLAYLISTMANAGER_SAVED_PLAYLIST_FILENAME);
        playlistManagerIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(playlistManagerIntent);
    }


    /**
     * Fills the trackInfo fields that onPrepareDialog reads when the info dialog is shown. Artist,
     * album and year are always emptied here, so their dialog sections stay hidden on this path.
     * The description always comes from the item itself.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata info) {
        // The comparison with StreamMetadata.empty() is by reference, not by equals. Only the
        // exact object returned by empty() takes the plain-title branch, along with null.
        if (info != null && info != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            if (info.getStreamTitle().length() > 0) {
                // With a stream title, the dialog title shows the item title, a blank line and
                // then the stream title. For example, "Radio" and "Song" give "Radio", an empty
                // line, then "Song".
                trackInfoTitle = item.title + newLine + newLine + info.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero streamStatus reads as online. The status is followed by current and
            // unique listeners, peak listeners, max listeners and bitrate, each on its own line,
            // from the metadata format resources.
            trackInfoShoutcast = ((info.streamStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            // An empty shoutcast string makes onPrepareDialog hide that section, together with its
            // heading and divider.
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /**
     * Final step of the track-info chain, called from the fetch tasks' callbacks or from a posted
     * error path. It clears the task and pending item first, so the progress dialog's cancel
     * listener no longer finds a task to cancel. The dialog work is then posted to the activity's
     * Handler so it runs on the thread that created it.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so that the next
                    // showDialog(DIALOG_PROGRESS) builds a fresh dialog and onPrepareDialog starts
                    // a new fetch. The scroll offset is reset so a new info dialog opens at the
                    // top.
                    removeDialog(DIALOG_PROGRESS);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream whose metadata came back as the empty object is remembered by
                    // URI. isNewHtml then returns false for it, and the next info request for that
                    // stream skips the network fetch and shows the plain dialog at once.
                    if (item.kind.isLiveStream() && info == StreamMetadata.empty() && isNewHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }


    /**
     * Text shown by the track info dialog. These fields are written in showTrackInfo, read in
     * onPrepareDialog, and saved and restored across recreation so an open dialog keeps its
     * content.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Vertical scroll position of the info dialog's ScrollView. It is read from the live view when
     * state is saved and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True from the moment the info dialog is shown until its OK button or cancel clears it.
     * onSaveInstanceState and onPrepareDialog check it, and onCreate uses it to pass a maximum age
     * of 0 to the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched, set when the context menu asks for info and cleared when
     * the result dialog is posted or the fetch is cancelled. It is saved as a Parcelable so a
     * fetch in progress can resume after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch came back empty. It is volatile because it
     * is written from posted runnables and read from onPrepareDialog, and it is saved under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * A null URI counts as not new, so a live-stream item without a URI goes straight to the
     * empty-metadata dialog instead of starting a fetch.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }


    /**
     * All three checks must pass before touching the file system: the cache service must be bound,
     * the URI must be non-empty, and a file must exist at the service's local path for that URI.
     * CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getLocalPath(uri)).exists();
    }


    /**
     * Applies the mode to both the activity's playlist and the service's playlist, which can be
     * different objects. When shuffling, the service list copies the activity's order if the sizes
     * agree, so both lists walk the tracks in the same sequence; otherwise it shuffles on its own.
     * The indicator is then updated, the mode name is persisted where getShuffleMode reads it, and
     * a toast is shown when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        Playlist serviceList = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean useSameOrder = false;
                if (playlist != null) {
                    Playlist currentList = playlist;
                    if (currentList != null && currentList.order != null) {
                        // The order is copied when the service list is null or empty, or when its
                        // item count equals the activity order's length. For example, 10 and 10
                        // copy the order, while 10 against 12 reshuffle independently. The new
                        // ArrayList keeps later changes to one order from reaching the other.
                        if (serviceList.items == null || serviceList.items.size() == 0 || currentList.order.size() == serviceList.items.size()) {
                            serviceList.order = new ArrayList<Integer>(currentList.order);
                            useSameOrder = true;
                        }
                    }
                }
                if (!useSameOrder) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // The enum name is stored, and getShuffleMode turns it back with valueOf. Renaming
                // an enum constant would make stored values unreadable. commit writes
                // synchronously, so an immediate read sees the new mode.
                prefsEditor.putString(PREF_SHUFFLE, mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }

    }


    /**
     * SEQUENTIAL and any other mode reset the plain shuffle icon tinted with secondaryColor.
     * SHUFFLE keeps whatever drawable is already set and only switches the tint to primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * OFF and ALL_TRACKS use the same repeat icon and differ only in tint, secondary for OFF and
     * primary for ALL_TRACKS. ONE_TRACK switches to the repeat-one icon tinted with primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    // The last setColorFilter call replaces the one before it, so ALL_TRACKS ends
                    // up tinted with primaryColor in SRC_IN mode.
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * The service gets the mode through its setter, while the activity playlist's field is set
     * directly. Then the indicator is updated, the name is stored for getRepeatMode, and the
     * optional toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs =  getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor =  prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT, mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }


    /**
     * The same click listener is attached to both OK and Cancel, so it must branch on the button
     * id. Back presses and outside taps reach the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * The pause button replaces the play button only when playing is true and the service is
     * playing this activity's playlist. If another list is playing, this screen still offers play.
     * The buttons are found lazily because the fields may not be set yet.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlayingCurrent());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public final void onTrackClick(int index) {
        // Negative indices are ignored, so a row without a valid adapter position starts nothing.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    /**
     * Every menu entry carries the action in its group id and the track index in its item id.
     * onContextItemSelected reads both back with getGroupId and getItemId. The menu is only filled
     * for a valid index, and the track-info entry only appears when the item exists.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            String title = "";
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                title = item.title;
                menu.setHeaderTitle(title);
                menu.add(GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone entries appear only on devices with a phone radio, because setAsSound
            // refuses ringtones without one.
            if (showRingtoneMenu && hasPhoneRadio()) {
                menu.add(GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(GROUP_ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(GROUP_ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * The playlist travels to the manager through the static setCurrentPlaylist slot, not inside
     * the intent. That slot has to be filled before startService, because the intent carries only
     * the file name. The PLAYLIST_SAVED broadcast that follows is received but causes no action.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent(ACTION_SAVE, null, this, Audio212329_PlaylistManager.class);
        playlistManagerIntent.putExtra(EXTRA_FILENAME, PLAYLISTMANAGER_SAVED_PLAYLIST_FILENAME);
        Audio212329_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //   CONSTANTS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    //region Constants

    private static final int REQUEST_ACTION_SOUND_SETTINGS = 50;


    /**
     * These action and broadcast strings must match those used by Audio212329_PlaylistManager, or
     * requests and replies are silently missed.
     */
    private static final String ACTION_SAVE = "com.telsafen.babbalrai.Audio212329.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.telsafen.babbalrai.Audio212329.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.telsafen.babbalrai.Audio212329.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PREFIX = "com.telsafen.babbalrai.";
    private static final String EXTRA_FILENAME = BROADCAST_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = BROADCAST_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = BROADCAST_PREFIX + "PlaylistManager.extra.STATUS";
    /**
     * Resolves to "Audio212329_playlist.json", the file used for every save and load request from
     * this activity.
     */
    private static final String PLAYLISTMANAGER_SAVED_PLAYLIST_FILENAME = "Audio212329" + "_playlist.json";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.telsafen.babbalrai.Audio212329.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.telsafen.babbalrai.Audio212329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.telsafen.babbalrai.Audio212329.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.telsafen.babbalrai.Audio212329.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = "com.telsafen.babbalrai.Audio212329.PlaylistManager.broadcast.ERROR";

    /**
     * Preference file shared by the repeat and shuffle settings. It is distinct from
     * getPreferences, which holds the list scroll position, player state and current track.
     */
    private static final String PREFS_NAME = "com.telsafen.babbalrai.AudioActivity";
    private static final String PREF_REPEAT = "REPEAT_MODE";
    private static final String PREF_SHUFFLE = "PLAYLIST_MODE";


    //endregion Constants


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //   FIELDS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    //region Fields

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Stays -1 until onCreate asks SoundUtils for a default source. That source's name is the
     * fallback share text when an item yields none.
     */
    int defaultSourceId = -1;

    /**
     * When true, refreshList and onServiceConnected start track 0 and then clear the flag.
     * onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainedInstance;

    /**
     * Non-null only while the menu keeps the refresh action. showRefreshIcon swaps its action view
     * for a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start the spinner once refreshMenuItem is known. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set when a saved
     * playlist exists.
     */
    private boolean needRefreshAction;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private String statusText;

    /**
     * The activity's own list. It may be replaced by the service's instance when the two match on
     * connect, or by the manager's result. The adapter gets the same reference through refreshList
     * or setPlaylist.
     */
    private Playlist playlist;
    /**
     * True when a saved playlist file exists. It controls saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Set in onServiceConnected from the binder's service reference and cleared only in onDestroy.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop, so onStart does not bind twice while a
	 * connection is still pending. onStop unbinds when either flag is set.
	 */
	private boolean serviceBinding = false;

    /**
     * Visibility switches for the track context menu. onContextItemSelected checks them again
     * before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * ARGB white with alpha 0xDF, used until applyColorTheme replaces it with the toolbar theme or
     * swatch text colour.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarSwatchColor;

    /**
     * -1 means no sound request is pending. The request methods set the code and the track index
     * together, and every result path resets both.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionArg = -1;

    /**
     * A single Toast is reused, so a new message replaces the text of the current one.
     */
    private Toast toast = null;

    //endregion Fields


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //   METHODS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    //region Methods

    private boolean isPlayingCurrent() {
        // The service counts as playing this activity's list when its playlist matches this one.
        // Controls use this test to choose between commanding the service and only moving the
        // local selection.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }


    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so the check only
        // applies from Marshmallow on.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }


    /**
     * Defaults to true when no TelephonyManager is available. PHONE_TYPE_NONE, as on a Wi-Fi-only
     * tablet, means no radio.
     */
    private boolean hasPhoneRadio() {
        boolean hasRadio = true;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            hasRadio = (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasRadio;
    }


    /**
     * Replaces the refresh item's action view with an indeterminate ProgressBar. Before the menu
     * exists, the request is remembered in startProgressWhenReady.
     */
    private void showRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }


    /**
     * Setting the action view to null restores the normal refresh icon, and the deferred request
     * is dropped as well.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }


    /**
     * Removes the queued blink callback and forces the current time visible, so a blink stopped
     * mid-cycle never leaves the time hidden.
     */
    private void stopProgressBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            ProgressBlinker blinker = progressBlinker;
            blinker.handler.removeCallbacks(blinker.blinkRunnable);
            blinker.scheduled = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The scheduled flag keeps repeated calls from posting the blink runnable more than once. The
     * first toggle comes after intervalMillis.
     */
    private void startProgressBlink() {
        if (progressBlinker != null) {
            ProgressBlinker blinker = progressBlinker;
            if (!blinker.scheduled) {
                blinker.handler.postDelayed(blinker.blinkRunnable, blinker.intervalMillis);
                blinker.scheduled = true;
            }
        }
    }


    /**
     * Used when playback stops. The progress goes to 0 and the time text to "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }


    /**
     * Reads both modes from preferences and redraws their indicators.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }


    /**
     * Hands newList to the service, first carrying over the service's current track when its list
     * holds the same tracks. If the service list equals the new one, no position matching is done.
     * If the service list is present but does not match newList, the method returns and the
     * service keeps its own list. If the service has no list, newList is handed over directly.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepareFiles();
                // In both callers the playlist field already holds newList, so this tests whether
                // the service list equals the new list itself.
                boolean restoredSamePlaylist = serviceList.equals(playlist);
                if (!restoredSamePlaylist) {
                    if (!serviceList.matches(newList)) {
                        return;
                    }
                    int pos = serviceList.currentIndex();
                    // A position is searched again when the service list has no current index, or
                    // when its item at that index differs from what the service is actually
                    // playing. For example, index 3 pointing at track B while track A plays.
                    if (pos == -1 || !(AudioItem.isSameItem(serviceList.getItem(pos), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        pos = -1;
                        if (item != null) {
                            if (newList.items != null && item != null) {
                                // The search first looks for an equal item and then for a URI
                                // match that ignores case, so "A.MP3" finds "a.mp3". If neither
                                // pass finds the item, pos stays -1.
                                for (int i = 0, size = newList.items.size(); i < size; i++) {
                                    AudioItem listItem = newList.items.get(i);
                                    if (item.equals(listItem)) {
                                        pos = i;
                                        break;
                                    }
                                }
                            }
                            if (pos == -1) {
                                String uri = item.uri;
                                if (newList.items != null && uri != null) {
                                    for (int i = 0, size = newList.items.size(); i < size; i++) {
                                        AudioItem listItem = newList.items.get(i);
                                        if (uri.equalsIgnoreCase(listItem.uri)) {
                                            pos = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A pos of -1 or one outside newList leaves newList's own current index
                    // unchanged.
                    if (newList.isValidIndex(pos)) {
                        newList.setCurrentIndex(pos);
                    }
                }
                // Copies the service's playback state into the list before the service takes it,
                // so the rows show the real state.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            // trackIndex is reset to 0 every time this activity hands the service a playlist.
            audioService.trackIndex = 0;
        }
    }


    /**
     * A themeTextColor of -1 means no swatch colour, and the toolbar theme's text colour is read
     * instead, if that theme exists. secondaryColor starts as primaryColor and is replaced by the
     * value ThemeUtils.readColor gives for the toolbar theme. Transport buttons and time labels
     * get primaryColor, and the shuffle and repeat indicators get secondaryColor.
     */
    private void applyColorTheme(int themeTextColor) {
        if (themeTextColor == -1) {
            // Use default theme's text color
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarThemedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                primaryColor = ThemeUtils.readColor(toolbarThemedContext);
            }

        } else {
            primaryColor = themeTextColor;
        }

        secondaryColor = primaryColor;

        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarThemedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            secondaryColor = ThemeUtils.readColor(toolbarThemedContext, primaryColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton .setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton .setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }


    /**
     * Null or empty messages are ignored. The Toast is made once with empty text and then only
     * gets new text and is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Checks run in this order, and each failure shows a long toast: external storage mounted, a
     * playlist present, a valid index with an item, not a live stream, and for ringtones a phone
     * radio. Only then does SetRingtoneService receive the item, the playlist folder and the
     * RingtoneManager type. getSoundTypeName only accepts the three RingtoneManager types and
     * throws IllegalArgumentException for others.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.kind.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telsafen.babbalrai.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.telsafen.babbalrai.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.telsafen.babbalrai.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Looks the view up lazily because onStop clears the field. This helper and the total-time
     * setter below follow the same pattern.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }


    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }


    /**
     * statusText keeps the last title shown, so it can be saved and restored. The Stopped and
     * now-playing branches compare it with the no_track string.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }


    /**
     * Moves the activity's selection, then takes the item from the adapter's playlist. If the
     * adapter, its list or the item is missing, nothing is sent. Otherwise the service gets this
     * playlist with autoplay off and a play intent with the track index. If the service is not
     * bound, playback only moves the selection.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem currentItem = ((adapter != null) ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null);
        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.telsafen.babbalrai.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes bindSeekBar set the title from the service's current
                // track, since it only does so when titleView is null.
                titleView = null;
                // When not yet bound, binding is started and onServiceConnected will call
                // bindSeekBar. When bound, the seek bar is rebound at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    bindSeekBar();
                }
            }
        }
    }


    private static String getEventName() {
        // Produces "audio_event", the lower-cased activity type followed by "_event".
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String s = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return s;
    }


    /**
     * Builds an empty expander playlist that names its source (id, modes and activity class) and
     * parks it in the manager's static slot. The manager is told the resource ids of the four
     * parallel track arrays and to save the result under the playlist file name. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it. The application context is
     * used for the intent.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Audio212329_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio212329/playlist_689155_675887_212329";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist p = expander.build();
        Audio212329_PlaylistManager.setCurrentPlaylist(p);
        // The four array resources must have equal lengths. onCreate's local build applies the
        // same rule before pairing files, titles, descriptions and types by index.
        playlistManagerIntent.putExtra(BROADCAST_PREFIX + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio212329_track_files);
        playlistManagerIntent.putExtra(BROADCAST_PREFIX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio212329_track_titles);
        playlistManagerIntent.putExtra(BROADCAST_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio212329_track_descriptions);
        playlistManagerIntent.putExtra(BROADCAST_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio212329_track_types);
        playlistManagerIntent.putExtra(EXTRA_FILENAME, PLAYLISTMANAGER_SAVED_PLAYLIST_FILENAME);
        playlistManagerIntent.putExtra(BROADCAST_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);
        showRefreshIcon();
    }


    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. The list then
     * scrolls to the "listIndex" saved by savePosition, 0 if none was saved.
     */
    private void refreshList() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            int scrollIndex = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                scrollIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(currentList);
                // The && binds tighter than ||, so track 0 starts when the service needs a reload,
                // or when it is paused on a different playlist. A paused service on the same list
                // keeps its place.
                if (audioService.needsReload() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }


    /**
     * Preferences default to OFF, so whenever they are available the mode is never null and the
     * fallbacks through the playlist and the service are skipped. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }


    /**
     * Same lookup as getRepeatMode, defaulting to SEQUENTIAL, and an unknown stored name also
     * throws from valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    /**
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION, for
     * example on an empty list). With a playlist, its player state name and current index are
     * stored too. Nothing is written before the layout manager exists.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION) {
                scrollIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    private void bindSeekBar() {
        // The seek bar is looked up again on each call, because onStop clears the field.
        SeekBar seekBar = this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service plays this activity's list. Otherwise
            // it is disabled and shows nothing from another list.
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int currentPos = audioService.getPosition();
                    // A position of -1 from the service means none is known. The bar then goes to
                    // 0 and the time to "0:00", and a duration of -1 shows "0:00" as the total.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalMillis = audioService.getDuration();
                    if (totalMillis != -1) {
                        setTotalTimeText(TimeFormatter.format(totalMillis));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // While playing, this starts the one-second refresh loop. progressUpdater
                        // keeps posting itself for as long as the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }


                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }


                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, which keeps progressUpdater's own setProgress
                        // calls from feeding back into the service. The time text follows the
                        // thumb even when another list is playing, but seeking only happens for
                        // this list.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrent()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    //endregion Methods


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //   NESTED TYPES
    ////////////////////////////////////////////////////////////////////////////////////////////////

    //region Nested types

    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the creator before execute. The background pass reads the activity's playlist and
         * services through this reference.
         */
        Audio212329 activity;

        @Override
        protected final void onCancelled() {
        }


        /**
         * Walks every playlist item and brings cache statuses in line with the files present and
         * with what the service is playing. Downloaded flags are dropped for missing files, queued
         * downloads are started when auto-cache is on, and stale PLAYING or STREAMING marks go to
         * STOPPED. The current item is then marked STREAMING, PLAYING or PAUSED. Without the audio
         * service only the downloaded-flag check runs. It returns whether anything changed, so
         * onPostExecute redraws the list.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updateNeeded = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // A read-only mount counts as present, since the check only needs to see whether
                // files exist.
                boolean mediaExists = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean autoCacheEnabled = CacheSettings.isEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, no item counts as current, so every
                        // PLAYING or STREAMING mark in this list is reset.
                        currentItem = AudioItem.none();
                    }
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        // Break out of the loop if task was cancelled
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        // Make sure caching status is correct
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = false;
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                // URIs are compared after AudioItem.normalize and ignoring case,
                                // so two spellings of the same URI count as the current item.
                                String uriNormalized = AudioItem.normalize(item.uri);
                                String currentUriNormalized = AudioItem.normalize(currentItem.uri);
                                isCurrentItem = uriNormalized.equalsIgnoreCase(currentUriNormalized);
                            }

                            // Clear the downloaded flag when the cached file is not available
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileAvailable = (mediaExists && activity.isCachedFileAvailable(uri));
                                    if (!fileAvailable) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updateNeeded = true;
                                    }
                                }

                                // Start the download of queued items
                                CacheItem.ItemStatus status = cacheItem.status;
                                // Only items that are cacheable and not live streams are queued
                                // for download. The enqueueDownload call passes false for both
                                // flags.
                                if (autoCacheEnabled && status == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isCacheable() && !item.kind.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) {
                                    // For example, an item still marked PLAYING while the service
                                    // has moved to another track is set to STOPPED.
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
                                        updateNeeded = true;
                                    }
                                }
                            }

                            // See if current playing or streaming track changed
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STREAMING);
                                        updateNeeded = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.PLAYING);
                                        updateNeeded = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        // Break out of the loop if task was cancelled
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Clear the downloaded flag when the cached file is not available
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileAvailable = (mediaExists && activity.isCachedFileAvailable(uri));
                                    if (!fileAvailable) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updateNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed as an Object because the task uses the raw AsyncTask type, and
            // onPostExecute unboxes it.
            return new Boolean(updateNeeded);
        }


        /**
         * Runs on the UI thread after the background pass. The list is redrawn only when a status
         * changed and the task was not cancelled, for example by onStop.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean updateNeeded = ((Boolean)result).booleanValue();
            if (!isCancelled() && updateNeeded && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another list, so that list's playback
            // never drives this screen's controls.
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.telsafen.babbalrai.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.telsafen.babbalrai.extra.STATE");
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the title comes from the service, pause is shown, blinking
                    // stops and the position reads "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // bindSeekBar re-reads the duration and position, and restarts the refresh
                        // loop for the newly playing track.
                        bindSeekBar();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the current time blinks to show the stopped position.
                        startProgressBlink();
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        // On stop the title is cleared, unless it already reads the no_track text,
                        // which stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // After any state change the rows are redrawn so per-track playing indicators
                // follow the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telsafen.babbalrai.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.telsafen.babbalrai.extra.SEEK_POSITION", 0);
                    // The seek position extra defaults to 0, which moves the bar to the start and
                    // shows "0:00".
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.telsafen.babbalrai.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.telsafen.babbalrai.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While stopped, a non-empty text becomes
                // "" unless the title already reads no_track. For example, "Song" arriving after a
                // stop blanks the title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.telsafen.babbalrai.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.telsafen.babbalrai.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.telsafen.babbalrai.extra.ERROR_MESSAGE");
                // Errors replace the title text, and a null message leaves the title as it was.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone-service actions are matched, but neither branch does anything, so the
            // outcome is not shown here.
            String action = intent.getAction();
            if ("com.telsafen.babbalrai.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.telsafen.babbalrai.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }



    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed before the playlist field is replaced. It is true when the service has no
            // list or is playing the previous one, and in that case the new list is also pushed
            // into the service.
            boolean playlistWasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
            if (ACTION_BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // The stored modes override whatever modes the loaded list carries, so the user's
                // last choice wins over the saved file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio212329_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded list is saved again right away, since the modes were just applied
                    // to it.
                    savePlaylist();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    bindSeekBar();
                    // After a reload while the service is paused on this list, the time starts
                    // blinking again.
                    if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startProgressBlink();
                    }
                }
            } else if (ACTION_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // When no saved list can be used, the list is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if (ACTION_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same handling as a load, except that no save is sent here, since expandPlaylist
                // already asks the manager to save after expanding. The spinner is hidden even
                // when no playlist came back.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio212329_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshIcon();

            } else if (ACTION_BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (ACTION_BROADCAST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra(EXTRA_STATUS);
                if (statusName != null) {
                    // Only ERROR_EXPANDING is handled, by hiding the spinner. An unknown status
                    // name makes valueOf throw.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                    }
                }
            }
        }
    }


    /**
     * onReceive is empty, so any broadcast delivered here is dropped.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    //endregion Nested types


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //   OVERRIDDEN METHODS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    //region Overridden methods

    /**
     *
     * @return true if there is a parent activity reachable through up navigation, false otherwise
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }


    /**
     *
     * @return the names of parent activity classes in order from immediate parent to top parent
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     *
     * @return true if toolbar should be enabled, false otherwise
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     *
     * @return true if activity is a detail activity, false otherwise
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ACTION_SOUND_SETTINGS:
                // After returning from the write-settings screen the grant is checked again. If it
                // is still missing, the request is dropped. If it was granted and both pending
                // values are set, the storage permission step continues with the same sound type
                // and track.
                boolean canWrite = canWriteSettings();
                if (!canWrite) {
                    pendingPermissionCode = -1;
                    pendingPermissionArg = -1;
                } else if (pendingPermissionCode != -1 && pendingPermissionArg != -1) {
                    requestSoundPermission(pendingPermissionCode, pendingPermissionArg);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(View view) {
        // Controls are dispatched by view id, and a null view does nothing.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands this activity's playlist to the service first, so pressing
                    // play on this screen takes over from any other list. It resumes at the
                    // playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.telsafen.babbalrai.extra.TRACK_INDEX", ((playlist != null) ? playlist.currentIndex() : 0));
                    intent.putExtra("com.telsafen.babbalrai.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, previous and next go to the service. Otherwise
                // only the local selection moves and the rows are redrawn, and no playback starts.
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.TriggerType.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist's, so it flips between
                // SHUFFLE and SEQUENTIAL as persisted.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The track index comes from the item id, as set in onCreateTrackContextMenu. An id of -1
        // goes straight to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case GROUP_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(trackIndex);
                        if (trackInfoItem != null) {
                            // Starts the info chain: showing the progress dialog makes
                            // onPrepareDialog launch a fetch for this item, and the fetch callback
                            // ends in showTrackInfoDialog.
                            pendingTrackInfoItem = trackInfoItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case GROUP_ID_RINGTONE:
                    if (showRingtoneMenu) {
                        // Codes 1, 2 and 3 here and in the two cases below must match the switches
                        // in requestSoundPermission and onRequestPermissionsResult. Without the
                        // write-settings grant, the settings screen is requested first.
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            requestSoundPermission(1, trackIndex);
                        } else {
                            requestSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case GROUP_ID_NOTIFICATION:
                    if (showNotificationMenu) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            requestSoundPermission(2, trackIndex);
                        } else {
                            requestSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case GROUP_ID_ALARM:
                    if (showAlarmMenu) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            requestSoundPermission(3, trackIndex);
                        } else {
                            requestSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case GROUP_ID_SHARE:
                    if (showShareMenu) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null) {
                                String shareText = buildTitle(currentItem);
                                // An item with no text to share falls back to the listening_to
                                // format with the default source name.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, SoundUtils.getSourceName(this, defaultSourceId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Play and autoplay entries both go through playTrackAt with the chosen index.
                case GROUP_ID_PLAY:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_ID_AUTOPLAY:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_ID_PAUSE:
                    // Pause and stop are sent only when the service plays this list and the index
                    // exists in it. trackIndex is reset and autoplay turned off before the intent.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.hasIndex(trackIndex)) {
                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_ID_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.hasIndex(trackIndex)) {
                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_ID_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean viewNeedsUpdate = false;
                        // For the playing list the service seeks to 0 and the cached progress for
                        // that URI is reset. For any other list only the cached progress is reset,
                        // and only when the cache service is bound.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.hasIndex(trackIndex)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            viewNeedsUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            viewNeedsUpdate = true;
                        }
                        if (viewNeedsUpdate) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_ID_ENQUEUE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only cacheable items that are not live streams can be queued. Without a
                        // bound cache service, a DOWNLOAD intent is started instead, and its
                        // AUTOPLAY extra mirrors enqueueDownload's third argument.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.telsafen.babbalrai.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telsafen.babbalrai.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.telsafen.babbalrai.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case GROUP_ID_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Same checks as the enqueue entry, with false in the third argument and
                        // in the AUTOPLAY extra.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.telsafen.babbalrai.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telsafen.babbalrai.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.telsafen.babbalrai.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_ID_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            AudioCacheService cacheService = audioCacheService;
                            String uri = audioItem.uri;
                            if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.ItemStatus status = cacheService.cache.getStatus(uri);
                                // A cancel is sent only when the cache reports DOWNLOADING for
                                // this URI. It goes to FileDownloader through the cache service's
                                // context.
                                if (status != CacheItem.ItemStatus.QUEUED && status == CacheItem.ItemStatus.DOWNLOADING) {
                                    Intent intent = new Intent("com.telsafen.babbalrai.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.telsafen.babbalrai.extra.FROM_URI", uri);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case GROUP_ID_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // The bound cache service deletes directly, and otherwise a DELETE
                                // intent carries the URI to AudioCacheService.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.telsafen.babbalrai.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telsafen.babbalrai.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown group ids return the superclass result rather than true.
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the inflated control bar and its listeners, the RecyclerView, restored dialog
        // and title state, and then picks a playlist source. If the manager is idle and a saved
        // playlist exists, the list loads asynchronously and the refresh action is enabled. If
        // none exists, the playlist is built here from the resource arrays. If the manager is
        // busy, only the flags and the spinner are set.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio212329_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own id instead of taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // Assumes the layout contains R.id.recycler. The next calls use playlistView without a
        // null check.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        boolean gettingTrackInfo = false;

        if (defaultSourceId == -1) {
            defaultSourceId = SoundUtils.getDefaultSourceId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key here must match the one written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info fetch was under way when the activity was
            // recreated.
            gettingTrackInfo = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // No track auto-starts after creation unless pendingRefresh is later set to true.
        pendingRefresh = false;
        if (!Audio212329_PlaylistManager.isLoading(this)) {
            // Whether a saved playlist exists decides the whole branch: load it through the
            // manager, or build the list from resources right here.
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day. While the track info dialog is showing or being
                // fetched, 0 is passed instead.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio212329/playlist_689155_675887_212329";
                expander.state = Playlist.PlaylistExpander.ExpanderState.IDLE;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio212329_track_files);
                String[] titles = resources.getStringArray(R.array.Audio212329_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio212329_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio212329_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpanderState.IDLE;
                expand: {
                    // All four arrays must exist and have the same length. Otherwise items stays
                    // null, yet the expander is still stamped and marked EXPANDED. For example, 5
                    // files and 4 titles give a playlist without items.
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        expander.items = new ArrayList<>(files.length);
                        for (int i = 0, length = files.length; i < length; i++) {
                            // Stop without completing when the expansion was cancelled
                            if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                                // Breaking out of the labelled block skips the timestamp and the
                                // EXPANDED state, leaving the expander unfinished.
                                break expand;
                            }
                            // Each type string must name an AudioItem.Kind constant, or valueOf
                            // throws and creation fails.
                            AudioItem.Kind kind = AudioItem.Kind.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = files[i];
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.kind = kind;
                            expander.items.add(itemBuilder.build());
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpanderState.EXPANDED;
                }
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // The list built here reaches the service only later, in onServiceConnected, since
                // no service is bound yet.
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                // On a fresh start while the manager is busy, the refresh action still depends on
                // a saved playlist existing.
                needRefreshAction = playlistExpandable;
            }
            if (Audio212329_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }
        // Default colours are applied until onToolbarSwatchReady supplies swatch colours.
        applyColorTheme(-1);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then passed through onPrepareDialog on each
        // show. The info view is kept in trackInfoView, so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(builder.getContext().getText(R.string.track_info_dialog_title));
                dialog =
                builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK and cancel both clear showingTrackInfo, so a later recreation
                            // does not reopen the dialog and onCreate goes back to the one-day
                            // maximum age.
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling cancels the fetch and removes the dialog, so the next info
                        // request builds a fresh progress dialog. If the task already finished, it
                        // is null and the dialog is only dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the toolbar. The inner repeat of the null check and of
        // setShowAsAction only adds the share icon.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action is kept only for saved playlists. A deferred spinner request is
        // applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    protected void onDestroy() {
        // Cancels any info fetch so no callback posts a dialog to the destroyed activity, and
        // drops the service reference.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // The share text comes from the first source available: the service's current
                // title and URI, then the activity playlist's current item through buildTitle,
                // then the default source name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    // A title equal to the no_track string is not shared, and the URI alone is
                    // used if present.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null && curItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += curItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildTitle(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, SoundUtils.getSourceName(this, defaultSourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position, then rebuilds the list from resources, which
                // the manager also saves.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items leave handled false, so the superclass also sees the
                // selection.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items do nothing without a playlist and are then passed on to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This item always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position, player state and current track are stored each time the activity
        // leaves the foreground, for refreshList to restore.
        savePosition();
        retainedInstance = false;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the five sections shows its heading, divider and text only when its text
                // is non-empty, and hides all three otherwise. Nothing is filled unless the dialog
                // is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView dialogTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (dialogTitle != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            dialogTitle.setText(trackInfoTitle);
                        } else {
                            dialogTitle.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out.
                                // Scrolling before layout would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS:
                // Starts the fetch that matches the pending item's kind. Live streams fetch stream
                // metadata unless their URI last failed. Asset items are read from the app's
                // assets, and any other item goes through RemoteTrackInfoTask. Every path ends in
                // showTrackInfoDialog.
                final AudioItem pendingItem = pendingTrackInfoItem;
                if (pendingItem != null) {
                    if (pendingItem.kind.isLiveStream()) {
                        if (isNewHtml(pendingItem.uri)) {
                            pendingTrackInfoItem = pendingItem;
                            MetadataFetchTask currentTask = new MetadataFetchTask(new StreamMetadata.StreamMetadataCallback() {
                                    @Override
                                    public void onMetadataRetrieved(StreamMetadata result) {
                                        showTrackInfoDialog(pendingItem, result);
                                    }
                                }
                            );
                            trackInfoTask = currentTask;
                            currentTask.execute(pendingItem.uri);
                        } else {
                            showTrackInfoDialog(pendingItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = pendingItem;
                        AssetTrackInfoTask.AssetTrackInfoListener callback =
                            new AssetTrackInfoTask.AssetTrackInfoListener() {
                                @Override
                                public void onFileInfoRetrieved(final AssetFileInfo result) {
                                    // The file info result is not used. Asset and remote items
                                    // always show the dialog with empty metadata, so only the
                                    // title and description appear.
                                    showTrackInfoDialog(pendingItem, StreamMetadata.empty());
                                }
                            };
                        if (pendingItem.isAsset()) {
                            AssetTrackInfoTask currentTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = currentTask;
                            try {
                                String folderUri = pendingItem.uri;
                                String folder = playlist.folder;
                                // A non-empty playlist folder is prefixed to the asset path. For
                                // example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    folderUri = folder + "/" + folderUri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(folderUri);
                                currentTask.execute(afd);
                            } catch (IOException ex) {
                                // When the asset cannot be opened, the dialog is still shown with
                                // empty metadata. It is posted because the dialog is being
                                // prepared at this moment.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(pendingItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask currentTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = currentTask;
                            currentTask.execute(pendingItem.uri);
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, as after a cancelled fetch was restored, the progress
                    // dialog removes itself. The removal is posted because it cannot happen during
                    // preparation.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                break;
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries reflect the stored modes, so the menu agrees with the
        // indicators. Any unknown repeat mode checks the OFF entry.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                int buttonId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    buttonId = R.id.shuffle_mode_off;
                }
                MenuItem subItem = subMenu.findItem(buttonId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int buttonId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        buttonId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        buttonId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        buttonId = R.id.repeat_mode_all;
                        break;
                    default:
                        buttonId = R.id.repeat_mode_off;
                }
                MenuItem subItem = subMenu.findItem(buttonId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestSoundPermission. A grant calls setAsSound with the stored
        // track index. A denial or an empty result array, as after an interrupted prompt, does
        // nothing. The pending pair is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an activity using a saved playlist refreshes on return. A finished expansion is run
        // again, and a saved list is reloaded with one day as the maximum age.
        if (playlistExpandable) {
            AdHelper.resume();
            // Any other status starts nothing.
            PlaylistManagerStatus status = Audio212329_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained across a configuration change, and onPause resets the
        // flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // the last stored value is written.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Binds the audio service with the START action unless already bound or binding, binds the
        // cache service, and registers the three receivers. bindSeekBar runs with whatever service
        // reference is held, and onServiceConnected calls it again once the connection is made.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
            Intent intent = new Intent("com.telsafen.babbalrai.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telsafen.babbalrai.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.telsafen.babbalrai.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsafen.babbalrai.broadcast.STATE_CHANGED");
            filter.addAction("com.telsafen.babbalrai.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telsafen.babbalrai.broadcast.POSITION_CHANGED");
            filter.addAction("com.telsafen.babbalrai.broadcast.TRACK_CHANGED");
            filter.addAction("com.telsafen.babbalrai.broadcast.ERROR");
            // Each filter also requires CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsafen.babbalrai.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telsafen.babbalrai.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_BROADCAST_PLAYLIST_LOADED);
            filter.addAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            filter.addAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        bindSeekBar();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // A saved-playlist activity saves on stop unless the manager is already saving, so state
        // persists between visits.
        if (playlistExpandable && !Audio212329_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The cache sync task is cancelled before unbinding, so that its onPostExecute skips the
        // redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when the connection is still pending, because the earlier bindService call
        // already registered it.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
			serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View fields are cleared so the next start looks them up again, and the spinner is reset.
        titleView = null;
        seekBar = null;
        hideRefreshIcon();
    }


    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // A swatchColor of -1 leaves the control bar's background unchanged. The text colour is
        // passed through, and applyColorTheme reads -1 as "use the theme default".
        if (swatchColor != -1) {
            // Update transport controls background color
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyColorTheme(swatchTextColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView() {
        // Loads R.layout.audio_main, which must contain the stub, controls and recycler ids that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    //endregion Overridden methods


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //   FIELDS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    //region Fields

    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {

        // Each run flips the current time between visible and invisible. progressBlinkOn starts
        // false, so the first run hides the time and the next shows it.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (progressBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    private int rotation = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean progressBlinkOn = false;
    private static boolean sDefaultFlag = true;
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    private View trackInfoView;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private AudioCacheStore cacheSyncBinding;
    /**
     * Created while the activity object is constructed, so posted dialog work runs on that
     * thread's Looper.
     */
    private final Handler handler = new Handler();

    //endregion Fields


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //   CONSTANTS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    //region Constants

    private static final int DIALOG_PROGRESS = 3;
    /**
     * Dialog ids must differ from each other and from any used by the superclass, since
     * onCreateDialog and onPrepareDialog dispatch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Group ids are the context-menu action codes that onContextItemSelected switches on. The
     * ringtone, notification and alarm groups are 1, 2 and 3, which matches the sound-type codes,
     * but the code always passes those codes as literals.
     */
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_AUTOPLAY = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_REWIND = 18;
    private static final int GROUP_ID_ENQUEUE = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_DELETE_DOWNLOAD = 19;

    //endregion Constants


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //   FIELDS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    //region Fields

    private Runnable progressUpdater = new Runnable() {

        // Refreshes the bar and time once a second while the service is playing, and stops posting
        // itself as soon as it is not. A position of -1 is passed to the bar as is, and the time
        // shows "0:00".
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the reference held by ServiceBinder. When the service already
            // holds a non-empty list that matches this one, the activity adopts the service's
            // instance, so both work on one object. With no list or an empty one, this activity's
            // playlist is handed over. A non-matching list is left playing. Modes are redrawn at
            // the end.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            bindSeekBar();
            // A service already paused on connect starts the time blinking.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startProgressBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                if (currentList != null && currentList.size() != 0) {
                    if (playlist.matches(currentList)) {
                        playlist = currentList;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared, and audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Loads this activity's cache file into the cache service. With nothing loaded it
            // loads directly. When another file is loaded, this one is queued and the other is
            // saved. When it is already loaded, the queue is cleared. A fresh CacheSyncTask then
            // checks every item against the cache.
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            AudioCacheService cacheService = audioCacheService;
            String cacheFileName = "Audio212329_cache.dat";
            if (cacheFileName.length() > 0) {
                if (cacheService.loadedFileName == null || cacheService.loadedFileName.length() == 0) {
                    cacheService.loadCache(cacheFileName);
                } else if (!cacheFileName.equals(cacheService.loadedFileName)) {
                    cacheService.queuedLoadFile = cacheFileName;
                    cacheService.saveCache(cacheService.loadedFileName);
                } else {
                    cacheService.queuedLoadFile = "";
                }
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio212329.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Disconnection clears the bound flag and cacheSyncBinding, but audioCacheService
            // keeps its last reference.
            cacheSyncBinding = null;
        }
    };

    //endregion Fields
}
