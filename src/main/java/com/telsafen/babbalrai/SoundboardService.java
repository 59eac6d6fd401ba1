/*
 * Extends the shared audio service for the soundboard by supplying its own intent action strings,
 * session type and notification id. Start intents are routed by action string to the base class's
 * playback methods, so each command is a separate service start. When the player is prepared, the
 * state becomes Playing and the notification shows the track title with a playing label. Audio
 * focus is requested in updateState as a transient gain that lets other audio duck rather than
 * stop. The progress, buffering, completion and pause hooks are left empty.
 */
package com.telsafen.babbalrai;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Audio player service for the soundboard.
 */
public class SoundboardService extends AudioService {

    @Override
    public String getPlayAction() {
        return "com.telsafen.babbalrai.soundboard.action.PLAY";
    }

    @Override
    public String getPauseAction() {
        return "com.telsafen.babbalrai.soundboard.action.PAUSE";
    }

    @Override
    public String getStopAction() {
        return "com.telsafen.babbalrai.soundboard.action.STOP";
    }

    @Override
    public String getSkipAction() {
        return "com.telsafen.babbalrai.soundboard.action.SKIP";
    }

    @Override
    public String getRewindAction() {
        return "com.telsafen.babbalrai.soundboard.action.REWIND";
    }

    /**
     * The soundboard takes no action on any of these base-class playback callbacks.
     */
    @Override
    protected void onTrackChanged(String currentMediaId) {
    }

    @Override
    protected void onProgressChanged(String currentMediaId, long currentPosition) {
    }

    @Override
    protected void onBufferingStarted() {
    }

    @Override
    protected void onBufferingEnded() {
    }

    @Override
    protected void onPlaybackCompleted() {
    }

    @Override
    protected void onPlaybackPaused() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set to Playing before the notification is rebuilt, so the refreshed
        // notification matches the new state.
        changeState(PlaybackState.Playing);
        final String notificationText = getTrackTitle() + " ("
            + getString(R.string.audio_notification_playing) + ")";
        setNotificationText(notificationText);
        refreshNotification();
    }

    @Override
    int getSessionType() {
        return 1;
    }

    @Override
    int getNotificationId() {
        return 2;
    }

    @Override
    final void seekToStartIfPlaying(final Intent intent) {
        // seek to start only if already playing
        if (playbackState == AudioService.PlaybackState.Playing && player != null) {
            // The seek happens only when the player reports SEEK_TO support; otherwise playback
            // just continues from its current position.
            if ((player.supports(AudioPlayer.PlaybackFeature.SEEK_TO))) {
                player.seekTo(0);
            }
        }
        // The base class's handling always runs, whether or not a seek to the start took place.
        super.seekToStartIfPlaying(intent);
        
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle the command requested by the intent
        if (intent != null) {
            final String action = intent.getAction();
            

            // These literals equal the values returned by the action getters above, so changing
            // one getter means changing its match here too; URL, PAUSE_IF_PLAYING and
            // PLAY_IF_PAUSED have no getter.
            if ("com.telsafen.babbalrai.soundboard.action.PLAY".equals(action)) {
                 seekToStartIfPlaying(intent);

            } else if ("com.telsafen.babbalrai.soundboard.action.PAUSE".equals(action)) {
                 pause(true );

            } else if ("com.telsafen.babbalrai.soundboard.action.SKIP".equals(action)) {
                 skip();

            } else if ("com.telsafen.babbalrai.soundboard.action.STOP".equals(action)) {
                 stop();

            } else if ("com.telsafen.babbalrai.soundboard.action.REWIND".equals(action)) {
                 rewind();

            } else if ("com.telsafen.babbalrai.soundboard.action.URL".equals(action)) {
                 handleUrlIntent(intent);

            } else if ("com.telsafen.babbalrai.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                 pauseIfPlaying();

            } else if ("com.telsafen.babbalrai.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                 playIfPaused(intent);
            }
        }

        // return not sticky so the service is not restarted
        return Service.START_NOT_STICKY;
    }

    @Override
    final void updateState() {
        // Focus is requested only when not already held and a focus handler exists; if the request
        // is refused, the state stays unfocused and the next call tries again.
        if (audioFocusState != AudioService.AudioFocusState.Focused && focusHandler != null) {
            // try to gain audio focus
            if (focusHandler.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                audioFocusState = AudioService.AudioFocusState.Focused;
            }
        }
        
    }

}
