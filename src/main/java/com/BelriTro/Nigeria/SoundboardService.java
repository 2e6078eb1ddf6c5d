/*
 * Plays short soundboard tracks on top of AudioService. onStartCommand matches soundboard action
 * strings and calls the inherited playback methods directly, and the getters at the end hand out
 * those same strings, so intents built from them come back here. A receiver registered on the
 * application context between onCreate and onDestroy turns the system's becoming-noisy broadcast
 * into a pause. Audio focus is requested as transient with ducking allowed, through a cached
 * AudioFocusRequest on API 26 and later or by stream type before that.
 */
package com.BelriTro.Nigeria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * An extended version of the AudioService class that provides
 * features that are specific to playing back soundboard tracks.
 */
public class SoundboardService extends AudioService {
    /**
     * onStartCommand matches only these strings, so an intent with any other action is ignored.
     */
    private static final String ACTION_PLAY = "com.BelriTro.Nigeria.soundboard.action.PLAY";
    private static final String ACTION_PAUSE = "com.BelriTro.Nigeria.soundboard.action.PAUSE";
    private static final String ACTION_SKIP = "com.BelriTro.Nigeria.soundboard.action.SKIP";
    private static final String ACTION_STOP = "com.BelriTro.Nigeria.soundboard.action.STOP";
    private static final String ACTION_REWIND = "com.BelriTro.Nigeria.soundboard.action.REWIND";
    private static final String ACTION_URL = "com.BelriTro.Nigeria.soundboard.action.URL";
    private static final String ACTION_PAUSE_IF_PLAYING = "com.BelriTro.Nigeria.soundboard.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = "com.BelriTro.Nigeria.soundboard.action.PLAY_IF_PAUSED";
    private static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = "com.BelriTro.Nigeria.extra.IGNORE_PAUSE_IF_STOPPED";

    /**
     * Built on first use by createAudioFocusRequest and reused after that.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The pause intent goes straight into onStartCommand, not through startService, so it
            // runs synchronously inside this callback. Its ACTION_PAUSE matches the branch that
            // calls pause(true).
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Pause, unless playback is already stopped.
                final Intent i = new Intent(ACTION_PAUSE, null, context, AudioService.class);
                i.putExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, true);

                SoundboardService.this.onStartCommand(i, 0, 0);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // A registration failure is swallowed and the service runs without the noisy-audio pause.
        // Unregistering a receiver that was never registered throws, so onDestroy wraps that call
        // the same way.
        try {
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing. super.onStartCommand is never called here, and
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it is killed.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                playFromIntent(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                playFromUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Returns a binder that gives access to this service instance.
     *
     * @param intent The Intent that was used to bind to this service,
     *               as given to Context.bindService.  Note that any extras that were included with
     *               the Intent at that point will <em>not</em> be seen here.
     * @return the binder for this service
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * If the current state is Playing, seek to the start before playing the track.
     */
    @Override
    final void playFromIntent(final Intent intent) {
        // A track that is already playing is rewound to 0 first when the player can seek, so a
        // repeated play starts from the beginning before the inherited handling runs.
        if (playbackState == AudioService.PlaybackState.Playing && player != null && player.supports(PlayerController.Command.SEEK_TO)) {
            player.seekTo(0);
        }

        super.playFromIntent(intent);
    }

    @Override
    protected final void playTrack(final String name, final long position) {
    }

    @Override
    final int getPlaybackMode() {
        return PLAYBACK_MODE_SINGLE;
    }

    @Override
    final int getPauseMode() {
        return PAUSE_MODE_HOLD;
    }

    @Override
    final AudioFocusRequest createAudioFocusRequest() {
        // On API 26 and later, abandonAudioFocus passes this method's result again, and it must be
        // the same request object that gained focus. Pause-when-ducked sends duck events to
        // audioFocusHelper instead of letting the system lower the volume.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }

        return audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from Android O, so earlier versions ask for focus by
        // stream type through the helper's other overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The state changes only when the helper reports success. A call made while already
            // FOCUSED does not request again.
            if (audioFocusState != AudioService.AudioFocusState.FOCUSED &&
                    audioFocusHelper != null && audioFocusHelper.requestFocus(
                    createAudioFocusRequest())) {
                audioFocusState = AudioService.AudioFocusState.FOCUSED;
            }
        } else {
            if (audioFocusState != AudioService.AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                audioFocusState = AudioService.AudioFocusState.FOCUSED;
            }
        }
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only held focus is abandoned. If the helper reports failure, the state stays FOCUSED
            // and a later call tries again.
            if (audioFocusState == AudioService.AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus(
                    createAudioFocusRequest())) {
                audioFocusState = AudioService.AudioFocusState.NO_FOCUS;
            }
        } else {
            if (audioFocusState == AudioService.AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
                audioFocusState = AudioService.AudioFocusState.NO_FOCUS;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // State and notification are set before startPlayer. The text is the track title, a space,
        // and the audio_notification_playing string in parentheses: a title Horn gives Horn
        // followed by that string in brackets.
        setPlaybackState(AudioService.PlaybackState.Playing);

        final String statusMessage = getTrackTitle() + " ("
                + getString(R.string.audio_notification_playing) + ")";
        updateNotification(statusMessage);

        startPlayer();
    }

    @Override
    protected final void onAudioFocusLossTransient() {
        // Nothing to do here for the soundboard.
    }

    @Override
    protected final void onAudioFocusLoss() {
        // Nothing to do here for the soundboard.
    }

    @Override
    protected final void onAlternateUrlFound() {
        // Nothing to do here for the soundboard.
    }

    @Override
    protected final void resolveIntermediateUrl() {
        // Nothing to do here for the soundboard.
    }

    @Override
    protected final void handleUrl(String value) {
        // Nothing to do here for the soundboard.
    }

    /**
     * These getters return the same constants onStartCommand compares against, so an intent built
     * with them lands in the matching branch.
     */
    @Override
    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    @Override
    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    @Override
    public final String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public final String getSkipAction() {
        return ACTION_SKIP;
    }

    @Override
    public final String getRewindAction() {
        return ACTION_REWIND;
    }
}
