package com.BelriTro.Nigeria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * A service that plays the tracks of the current playlist, or a URL, in the foreground. Its
 * subclasses say what happens at a track's end and on pause, and how audio focus is requested.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    /**
     * The file of the playlist track that a play intent names.
     */
    static final String EXTRA_TRACK = "com.BelriTro.Nigeria.extra.TRACK";

    /**
     * getPlaybackMode(): playback stops at a track's end. Any other mode goes on to the next
     * track.
     */
    static final int PLAYBACK_MODE_SINGLE = 1;

    /**
     * getPauseMode(): a pause holds the position, so that playback can resume where it was. Any
     * other mode stops playback on pause.
     */
    static final int PAUSE_MODE_HOLD = 2;

    enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    enum AudioFocusState {
        FOCUSED, NO_FOCUS
    }

    /**
     * Static, like the playlist manager's current playlist, which hands it over.
     */
    private static volatile Playlist playlist;

    PlaybackState playbackState = PlaybackState.Stopped;
    AudioFocusState audioFocusState = AudioFocusState.NO_FOCUS;
    PlayerController player;
    AudioFocusHelper audioFocusHelper;
    private int trackIndex = -1;
    private String trackTitle = "";
    private String trackUrl = "";

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this);
        player = new PlayerController(this, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (getPlaybackMode() == PLAYBACK_MODE_SINGLE)
                    stopPlayback();
                else
                    skip();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_playback",
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        super.onDestroy();
    }

    /**
     * Plays the playlist track whose file the intent names. The track already playing or paused
     * goes on playing from where it is.
     */
    void playFromIntent(final Intent intent) {
        final Playlist current = playlist;
        final String name = intent.getStringExtra(EXTRA_TRACK);
        if (current == null || name == null)
            return;
        for (int i = 0; i < current.tracks.size(); i++) {
            if (name.equals(current.tracks.get(i).file)) {
                if (i == trackIndex && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused))
                    resume();
                else
                    playTrackAt(current, i);
                return;
            }
        }
    }

    /**
     * Plays the URL that the intent carries as its data. A playlist file (.pls, .m3u) is an
     * intermediate URL, left to resolveIntermediateUrl().
     */
    void playFromUrl(final Intent intent) {
        final Uri data = intent.getData();
        if (data == null)
            return;
        final String url = data.toString();
        handleUrl(url);
        final String path = data.getPath() != null ? data.getPath().toLowerCase() : "";
        if (path.endsWith(".pls") || path.endsWith(".m3u")) {
            resolveIntermediateUrl();
            return;
        }
        // Another URL takes the place of what is playing.
        if (playbackState != PlaybackState.Stopped && !url.equals(trackUrl))
            onAlternateUrlFound();
        trackIndex = -1;
        trackTitle = url;
        prepare(url);
    }

    private void playTrackAt(Playlist current, int index) {
        final Playlist.Track track = current.tracks.get(index);
        trackIndex = index;
        trackTitle = track.title;
        playTrack(track.file, 0);
        prepare(track.url);
    }

    private void prepare(String url) {
        trackUrl = url;
        setPlaybackState(PlaybackState.Preparing);
        try {
            player.prepare(url, getAudioAttributes());
        }
        catch (IOException e) {
            e.printStackTrace();
            setPlaybackState(PlaybackState.Stopped);
        }
    }

    private void resume() {
        startPlayer();
        setPlaybackState(PlaybackState.Playing);
    }

    /**
     * Pauses playing audio as the pause mode says, and gives up audio focus when asked to.
     */
    void pause(boolean abandonFocus) {
        if (playbackState != PlaybackState.Playing)
            return;
        if (getPauseMode() == PAUSE_MODE_HOLD) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            if (abandonFocus)
                abandonAudioFocus();
        }
        else {
            stopPlayback();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing)
            pause(true);
    }

    void playIfPaused(final Intent intent) {
        if (playbackState == PlaybackState.Paused)
            resume();
    }

    /**
     * Plays the playlist's next track, the first after the last one.
     */
    void skip() {
        final Playlist current = playlist;
        if (current != null && !current.tracks.isEmpty())
            playTrackAt(current, (trackIndex + 1) % current.tracks.size());
    }

    /**
     * Starts the current track again from the beginning.
     */
    void rewind() {
        if (player.supports(PlayerController.Command.SEEK_TO)) {
            player.seekTo(0);
        }
        else if (trackIndex >= 0 && playlist != null && trackIndex < playlist.tracks.size()) {
            playTrackAt(playlist, trackIndex);
        }
    }

    void stopPlayback() {
        player.stop();
        player.release();
        abandonAudioFocus();
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
    }

    void startPlayer() {
        requestAudioFocus();
        player.start();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    String getTrackTitle() {
        return trackTitle;
    }

    /**
     * Shows the text in the service's foreground notification.
     */
    void updateNotification(String text) {
        Notification notification = new NotificationCompat.Builder(this, "audio_playback")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build();
        startForeground(R.id.audio_playback_notification, notification);
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Told the file of each playlist track as it starts, and the position it starts from.
     */
    protected abstract void playTrack(String name, long position);

    abstract int getPlaybackMode();

    abstract int getPauseMode();

    abstract AudioFocusRequest createAudioFocusRequest();

    abstract void requestAudioFocus();

    abstract void abandonAudioFocus();

    protected abstract void onAudioFocusLossTransient();

    protected abstract void onAudioFocusLoss();

    /**
     * Told when a URL takes the place of the audio that was playing.
     */
    protected abstract void onAlternateUrlFound();

    /**
     * Told when a URL names a playlist file, which must be resolved to the audio it lists.
     */
    protected abstract void resolveIntermediateUrl();

    /**
     * Told of every URL before it is played.
     */
    protected abstract void handleUrl(String value);

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();
}
