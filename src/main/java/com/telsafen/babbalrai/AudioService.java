/*
 * Runs playback as a started and bound service. onStartCommand maps each action string to a
 * method, and these funnel into open, which builds a fresh AudioPlayer, and changeState, which
 * drives the player and broadcasts STATE_CHANGED. Preparation is asynchronous: open sets
 * Preparing, onPrepared moves to Playing and posts the notification, and onCompletion either opens
 * the playlist's next item or stops. The playlist, when set, supplies tracks, asset folder and
 * modes, and gets each state in playerState; errors end in Stopped plus an ERROR broadcast.
 */
package com.telsafen.babbalrai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of a playlist and reports its state, title and position as broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public enum AudioFocusState { NoFocusNoDuck, NoFocusCanDuck, Focused }

    /**
     * Id of the channel created in onCreate and used by refreshNotification; from Android O a
     * notification needs its channel to exist.
     */
    private static final String CHANNEL_ID = "playback";

    /**
     * Track a PLAY intent without a TRACK_INDEX extra plays.
     */
    public int trackIndex;

    /**
     * Set only by changeState, right after it has acted on the player.
     */
    protected PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Non-null exactly while a track is preparing, playing or paused.
     */
    protected AudioPlayer player;
    protected AudioFocusState audioFocusState = AudioFocusState.NoFocusNoDuck;
    protected AudioFocusHandler focusHandler;

    private Playlist playlist;
    /**
     * The track open in the player, or the last one opened.
     */
    private AudioItem currentItem;
    /**
     * Set through setAutoPlay and read only by setPlaylist.
     */
    private boolean autoPlay;
    /**
     * Text that refreshNotification shows; onPrepared sets it to the track title just before
     * posting.
     */
    private String notificationText;

    /**
     * These getters return the same strings onStartCommand compares against, so intents built from
     * them reach the matching branch.
     */
    public String getPlayAction() {
        return "com.telsafen.babbalrai.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.telsafen.babbalrai.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.telsafen.babbalrai.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.telsafen.babbalrai.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.telsafen.babbalrai.audio.action.REWIND";
    }

    public String getPrevAction() {
        return "com.telsafen.babbalrai.audio.action.PREV";
    }

    public String getNextAction() {
        return "com.telsafen.babbalrai.audio.action.NEXT";
    }

    protected void onTrackChanged(String currentMediaId) {
    }

    protected void onProgressChanged(String currentMediaId, long currentPosition) {
    }

    protected void onBufferingStarted() {
    }

    protected void onBufferingEnded() {
    }

    protected void onPlaybackCompleted() {
    }

    protected void onPlaybackPaused() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusHandler = new AudioFocusHandler();
        // Notification channels exist only from Android O, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // stop releases the player and removes the notification before the service goes away.
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action not listed here, does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.telsafen.babbalrai.audio.action.PLAY".equals(action)) {
                seekToStartIfPlaying(intent);
            } else if ("com.telsafen.babbalrai.audio.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.telsafen.babbalrai.audio.action.SKIP".equals(action)
                    || "com.telsafen.babbalrai.audio.action.NEXT".equals(action)) {
                skip();
            } else if ("com.telsafen.babbalrai.audio.action.PREV".equals(action)) {
                previous();
            } else if ("com.telsafen.babbalrai.audio.action.STOP".equals(action)) {
                stop();
            } else if ("com.telsafen.babbalrai.audio.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.telsafen.babbalrai.audio.action.URL".equals(action)) {
                handleUrlIntent(intent);
            } else if ("com.telsafen.babbalrai.audio.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.telsafen.babbalrai.audio.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new intent is sent to it.
        return Service.START_NOT_STICKY;
    }

    /**
     * Plays the intent's TRACK_INDEX (default trackIndex). The track already open keeps playing,
     * or resumes when paused.
     */
    void seekToStartIfPlaying(Intent intent) {
        int index = intent.getIntExtra("com.telsafen.babbalrai.extra.TRACK_INDEX", trackIndex);
        // Opens afresh when nothing is loaded, when there is no playlist, or when the loaded track
        // differs by isSameItem from the requested index; for example, PLAY for index 2 while
        // index 2 is paused only resumes it.
        if (player == null || playlist == null || !AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            play(index);
        } else if (playbackState == PlaybackState.Paused) {
            changeState(PlaybackState.Playing);
        }
    }

    /**
     * Plays the URL in the intent's data, outside the playlist.
     */
    void handleUrlIntent(Intent intent) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = intent.getDataString();
        // The URL doubles as the title, so the now-playing text and the notification show the
        // address itself.
        builder.title = builder.uri;
        // open is called directly, so the playlist's index is left unchanged and onCompletion
        // stops, rather than advancing, unless the URL matches the current item.
        open(builder.build());
    }

    /**
     * Pauses while playing; with toggle, a paused track resumes instead.
     */
    public void pause(boolean toggle) {
        if (playbackState == PlaybackState.Playing) {
            changeState(PlaybackState.Paused);
        } else if (toggle && playbackState == PlaybackState.Paused) {
            changeState(PlaybackState.Playing);
        }
    }

    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(Intent intent) {
        // The intent is not read; only a Paused track resumes, and in any other state nothing
        // happens.
        if (playbackState == PlaybackState.Paused) {
            changeState(PlaybackState.Playing);
        }
    }

    public void stop() {
        changeState(PlaybackState.Stopped);
    }

    void skip() {
        // MANUAL marks a user request, unlike the AUTOMATIC used in onCompletion; a false result
        // leaves the current track as it is.
        if (playlist != null && playlist.advance(Playlist.TriggerType.MANUAL)) {
            open(playlist.getCurrentItem());
        }
    }

    void previous() {
        // When previous returns false nothing changes and the open track carries on.
        if (playlist != null && playlist.previous()) {
            open(playlist.getCurrentItem());
        }
    }

    void rewind() {
        seekTo(0);
    }

    /**
     * Seeks the open track, unless it is a live stream, and broadcasts the new position.
     */
    public void seekTo(int position) {
        // hasTrack rules out Preparing, when MediaPlayer cannot seek yet, and live streams refuse
        // SEEK_TO.
        if (hasTrack() && player.supports(AudioPlayer.PlaybackFeature.SEEK_TO)) {
            player.seekTo(position);
            // Listeners get the requested position, not one read back from the player.
            onProgressChanged(currentItem.uri, position);
            send(new Intent("com.telsafen.babbalrai.broadcast.POSITION_CHANGED")
                    .putExtra("com.telsafen.babbalrai.extra.SEEK_POSITION", position));
        }
    }

    private void play(int index) {
        // An index outside the playlist is ignored, leaving the current track as it is.
        if (playlist != null && playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            open(playlist.getCurrentItem());
        }
    }

    /**
     * Replaces the player with a new one preparing item. An asset item is opened from the
     * playlist's folder, any other by its URI.
     */
    private void open(AudioItem item) {
        // The previous player is released first, so only one player exists at a time and the old
        // one's callbacks stop.
        releasePlayer();
        currentItem = item;
        player = new AudioPlayer();
        // Set before preparing, so supports(SEEK_TO) answers for this item from the start.
        player.liveStream = item.kind.isLiveStream();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = (playlist != null) ? playlist.folder : null;
                // MediaPlayer does not need the descriptor kept open once setDataSource returns,
                // so try-with-resources closes it at once.
                try (AssetFileDescriptor afd = getAssets().openFd(item.assetPath(folder))) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
        } catch (IOException e) {
            // fail releases the new player through Stopped and broadcasts ERROR; return skips
            // TRACK_CHANGED and the prepare step, but currentItem already names the failed item.
            fail();
            return;
        }
        onTrackChanged(item.uri);
        send(new Intent("com.telsafen.babbalrai.broadcast.TRACK_CHANGED"));
        // Preparing has no case in changeState, so only the state, the playlist copy and the
        // STATE_CHANGED broadcast change here.
        changeState(PlaybackState.Preparing);
        send(new Intent("com.telsafen.babbalrai.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.telsafen.babbalrai.extra.NOW_PLAYING_TEXT", getTrackTitle()));
        onBufferingStarted();
        // prepareAsync returns at once; onPrepared or onError follows later.
        player.prepareAsync();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // The null field is how hasTrack, getPosition and needsReload tell that no player
            // exists.
            player = null;
        }
    }

    private void fail() {
        changeState(PlaybackState.Stopped);
        send(new Intent("com.telsafen.babbalrai.broadcast.ERROR")
                .putExtra("com.telsafen.babbalrai.extra.ERROR_MESSAGE", getString(R.string.playback_error)));
    }

    /**
     * Moves the player to state, then broadcasts STATE_CHANGED. Stopped releases the player and
     * removes the notification.
     */
    void changeState(PlaybackState state) {
        switch (state) {
            // Focus is requested before starting, but playback starts even if the request is
            // refused.
            case Playing:
                updateState();
                player.start();
                break;
            case Paused:
                player.pause();
                onPlaybackPaused();
                break;
            case Stopped:
                // Stopped needs no player, so stop() can be called repeatedly, including from
                // onDestroy.
                releasePlayer();
                getNotificationManager().cancel(getNotificationId());
                break;
        }
        // Recorded after the player call, and copied to the playlist's playerState whenever a
        // playlist is set.
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        send(new Intent("com.telsafen.babbalrai.broadcast.STATE_CHANGED")
                .putExtra("com.telsafen.babbalrai.extra.STATE", state.name())
                .putExtra("com.telsafen.babbalrai.extra.PLAYER_TYPE", getSessionType()));
    }

    /**
     * Asks for full audio focus unless it is held.
     */
    void updateState() {
        // Once Focused, later calls skip the request; after onAudioFocusChange moves the state off
        // Focused, the next Playing asks again.
        if (audioFocusState != AudioFocusState.Focused && focusHandler.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            audioFocusState = AudioFocusState.Focused;
        }
    }

    private void send(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, as AudioCacheLoader and AudioCacheSaver do, so
        // receivers filtering on that category receive them.
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        onBufferingEnded();
        // Playing requests audio focus through updateState and then calls player.start().
        changeState(PlaybackState.Playing);
        setNotificationText(getTrackTitle());
        refreshNotification();
    }

    /**
     * Plays on as the playlist's repeat and shuffle modes say, or stops at its end. A sound that
     * is not the playlist's current item, such as a URL, stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        // && stops early, so advance runs only after the match check, and a sound from outside the
        // playlist never moves the playlist's index.
        if (playlist != null && AudioItem.isSameItem(currentItem, playlist.getCurrentItem())
                && playlist.advance(Playlist.TriggerType.AUTOMATIC)) {
            open(playlist.getCurrentItem());
        } else {
            changeState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Posts the notification text under getNotificationId().
     */
    void refreshNotification() {
        // Built fresh each time from notificationText; posting under the same id replaces the
        // earlier notification.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .build();
        getNotificationManager().notify(getNotificationId(), notification);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    int getNotificationId() {
        return 1;
    }

    /**
     * Sent as the PLAYER_TYPE extra of STATE_CHANGED.
     */
    int getSessionType() {
        return 0;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /**
     * True while a prepared track is open, playing or paused.
     */
    public boolean hasTrack() {
        // A player exists during Preparing too, but its position and duration can't be read until
        // it is prepared, so that state is left out.
        return player != null && playbackState != PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.kind.isLiveStream();
    }

    /**
     * True when the open track is no longer the playlist's current item.
     */
    public boolean needsReload() {
        // Also true when a player exists but no playlist is set.
        return player != null && (playlist == null || !AudioItem.isSameItem(currentItem, playlist.getCurrentItem()));
    }

    public int getPosition() {
        // -1 stands for no prepared track, and getDuration uses it the same way.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, "" when there is none.
     */
    public String getTrackTitle() {
        return (currentItem != null && currentItem.title != null) ? currentItem.title : "";
    }

    /**
     * The current track's title, or the no_track text.
     */
    public String getCurrentTitle() {
        String title = getTrackTitle();
        // For example, a URL item titled with its address shows the address, while an item with no
        // title shows no_track.
        return title.length() > 0 ? title : getString(R.string.no_track);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With autoPlay set, the new list's current track starts playing.
     */
    public void setPlaylist(Playlist list) {
        playlist = list;
        if (autoPlay && list != null) {
            // The list's current index is played, so with autoPlay set a new list replaces
            // whatever was playing.
            play(list.currentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Asks AudioManager for focus and keeps audioFocusState in step with its changes.
     */
    protected class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {

        /**
         * Obtained when onCreate builds the handler, once the service has a context.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        public boolean requestFocus(int hint) {
            // Registers this handler as the listener for the music stream, so later focus changes
            // arrive in onAudioFocusChange.
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, hint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocusState = AudioFocusState.Focused;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                audioFocusState = AudioFocusState.NoFocusCanDuck;
            } else {
                audioFocusState = AudioFocusState.NoFocusNoDuck;
            }
        }
    }
}
