/*
 * Drives SoundboardService directly with action intents under Robolectric and checks its playback
 * state, audio focus, the shadow MediaPlayer's source and position, and the foreground
 * notification. setUp gives each test url 10000 ms of shadow media, expands a two-track playlist
 * (welcome, then applause) and passes it to AudioService before the service is created. The
 * helpers call onStartCommand without startService and then idle the main looper so the player's
 * posted prepare and completion callbacks run; playFor moves the looper clock forward to stand for
 * elapsed playback.
 */
package com.BelriTro.Nigeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Plain action strings; the bound-client test uses the service's getter methods instead.
     */
    private static final String ACTION = "com.BelriTro.Nigeria.soundboard.action.";
    private static final String BASE = "http://127.0.0.1:8000/sounds/";
    private static final String STREAM = "http://127.0.0.1:8000/stream.mp3";

    private SoundboardService service;

    @Before
    public void setUp() {
        // Each MediaInfo gives a 10000 ms duration and no preparation delay; drum_roll.mp3 is
        // registered but is not in the playlist.
        for (String url : new String[] {BASE + "welcome.mp3", BASE + "applause.mp3", BASE + "drum_roll.mp3", STREAM})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The base url ends in a slash, and the descriptions are empty strings.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("sb", "Soundboard");
        expander.baseUrl = BASE;
        // onPlaylistLoaded is called on the class, so the service built on the next line already
        // sees this playlist.
        AudioService.onPlaylistLoaded(expander.expand(new String[] {"welcome.mp3", "applause.mp3"},
                new String[] {"Welcome", "Applause"}, new String[] {"", ""}, new String[] {"jingle", "effect"}).toPlaylist());
        service = Robolectric.buildService(SoundboardService.class).create().get();
    }

    private void send(String action) {
        // Calling onStartCommand directly skips startService; the idle that follows lets
        // preparation finish so the state can reach Playing.
        service.onStartCommand(new Intent(ACTION + action), 0, 1);
        idle();
    }

    private void play(String file) {
        service.onStartCommand(new Intent(ACTION + "PLAY").putExtra(AudioService.EXTRA_TRACK, file), 0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void playFor(int millis) {
        // Advancing the looper clock is what moves the shadow player's position forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertSource(String url) {
        assertEquals(DataSource.toDataSource(url), shadowOf(service.player.mediaPlayer).getDataSource());
    }

    private int position() {
        return service.player.mediaPlayer.getCurrentPosition();
    }

    @Test
    public void playPreparesTheTrackAndPlaysItInTheForeground() {
        play("welcome.mp3");
        assertSource(BASE + "welcome.mp3");
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals(AudioService.AudioFocusState.FOCUSED, service.audioFocusState);
        assertTrue(service.player.mediaPlayer.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification text is the track title followed by " (Playing)".
        assertEquals("Welcome (Playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        playFor(3000);
        // Playing the current track again restarts it, so after 3000 ms of play the position drops
        // back below 3000.
        play("welcome.mp3");
        assertTrue(position() < 3000);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
    }

    @Test
    public void pauseHoldsThePositionAndResumesOnlyPausedAudio() {
        play("welcome.mp3");
        playFor(2000);
        send("PAUSE");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        int paused = position();
        // PAUSE_IF_PLAYING changes nothing when already paused, and PLAY_IF_PAUSED resumes from
        // the exact paused position.
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        send("PLAY_IF_PAUSED");
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals(paused, position());

        // When already playing, PLAY_IF_PAUSED changes nothing, so the following PAUSE_IF_PLAYING
        // still pauses.
        send("PLAY_IF_PAUSED");
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
    }

    @Test
    public void stopReleasesThePlayerFocusAndForeground() {
        play("welcome.mp3");
        // Stopping releases the player to null, drops audio focus and leaves the foreground.
        send("STOP");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertNull(service.player.mediaPlayer);
        assertEquals(AudioService.AudioFocusState.NO_FOCUS, service.audioFocusState);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void skipPlaysTheNextTrackAndRewindRestartsIt() {
        play("welcome.mp3");
        // With two tracks, SKIP from welcome goes to applause, and the bound-client test shows
        // SKIP from applause wrapping back to welcome.
        send("SKIP");
        assertSource(BASE + "applause.mp3");
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        playFor(2000);
        // After 2000 ms, REWIND moves the position back below 2000.
        send("REWIND");
        assertTrue(position() < 2000);
    }

    @Test
    public void trackEndStopsPlayback() {
        play("welcome.mp3");
        // 11000 ms exceeds the 10000 ms duration, so the completion callback runs, playback stops
        // and the player is released.
        playFor(11000);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertNull(service.player.mediaPlayer);
    }

    @Test
    public void urlPlaysTheIntentsUrlAndNoUrlChangesNothing() {
        // A URL intent without data leaves the state Stopped; with data it plays that stream.
        service.onStartCommand(new Intent(ACTION + "URL"), 0, 1);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);

        service.onStartCommand(new Intent(ACTION + "URL", Uri.parse(STREAM)), 0, 1);
        idle();
        assertSource(STREAM);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
    }

    @Test
    public void noisyAudioPausesOnlyPlayingAudio() {
        Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // While stopped the noisy broadcast changes nothing, and while playing it pauses.
        RuntimeEnvironment.getApplication().sendBroadcast(noisy);
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);

        play("welcome.mp3");
        RuntimeEnvironment.getApplication().sendBroadcast(noisy);
        idle();
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
    }

    @Test
    public void boundClientDrivesItWithItsActionsAndFocusChangesReachIt() {
        // onBind returns a ServiceBinder whose getService gives back the same instance.
        SoundboardService bound = ((ServiceBinder<SoundboardService>) service.onBind(new Intent())).getService();
        assertSame(service, bound);
        bound.onStartCommand(new Intent(bound.getPlayAction()).putExtra(AudioService.EXTRA_TRACK, "applause.mp3"), 0, 1);
        idle();
        assertEquals(AudioService.PlaybackState.Playing, bound.playbackState);
        bound.onStartCommand(new Intent(bound.getSkipAction()), 0, 1);
        idle();
        assertSource(BASE + "welcome.mp3");
        bound.onStartCommand(new Intent(bound.getPauseAction()), 0, 1);
        assertEquals(AudioService.PlaybackState.Paused, bound.playbackState);
        bound.onStartCommand(new Intent(bound.getRewindAction()), 0, 1);
        // REWIND while paused sets the position to 0.
        assertEquals(0, position());

        // The focus helper maps AUDIOFOCUS_GAIN to FOCUSED and AUDIOFOCUS_LOSS to NO_FOCUS on the
        // service.
        bound.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.AudioFocusState.FOCUSED, bound.audioFocusState);
        bound.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.AudioFocusState.NO_FOCUS, bound.audioFocusState);

        bound.onStartCommand(new Intent(bound.getStopAction()), 0, 1);
        assertEquals(AudioService.PlaybackState.Stopped, bound.playbackState);
    }
}
