/*
 * Drives one MediaPlayer through prepare, start, pause, stop, seek and release, mirroring the
 * player's state in a private enum so that each command is sent only when supports() allows it in
 * that state. prepare() creates the player on first use, or resets the existing one, then prepares
 * asynchronously. The wrapped callbacks record PREPARED or COMPLETED before passing the event on
 * to the listeners given at construction. A command sent in a state that does not allow it is
 * dropped without error. After release() the state is IDLE, so every command is refused until
 * prepare() runs again.
 */
package com.BelriTro.Nigeria;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Wraps a MediaPlayer and keeps track of its state, so that callers can ask which commands it
 * can take now.
 */
final class PlayerController {
    enum Command {
        START, PAUSE, STOP, SEEK_TO
    }

    /**
     * Tracks what the wrapper last did or heard. PREPARING allows no command at all, and STOPPED
     * allows only STOP, because a stopped MediaPlayer must be prepared again before it can play.
     */
    private enum State {
        IDLE, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED
    }

    private final MediaPlayer.OnPreparedListener preparedListener;
    private final MediaPlayer.OnCompletionListener completionListener;
    MediaPlayer mediaPlayer;
    private State state = State.IDLE;

    PlayerController(MediaPlayer.OnPreparedListener preparedListener, MediaPlayer.OnCompletionListener completionListener) {
        this.preparedListener = preparedListener;
        this.completionListener = completionListener;
    }

    /**
     * Whether the player can take the command in its current state; seeking also needs a source
     * with a known length, which a live stream lacks.
     */
    boolean supports(Command command) {
        switch (command) {
            case START:
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
            case PAUSE:
                return state == State.STARTED || state == State.PAUSED;
            case STOP:
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                        || state == State.STOPPED || state == State.COMPLETED;
            case SEEK_TO:
                // The state test comes first, so getDuration() is never called in IDLE, where
                // mediaPlayer may be null before the first prepare() or after release(). A live
                // stream reports no positive duration and so cannot seek.
                return (state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.COMPLETED)
                        && mediaPlayer.getDuration() > 0;
            default:
                return false;
        }
    }

    /**
     * Starts preparing the URL; the prepared listener is told once it can start.
     */
    void prepare(String url, AudioAttributes attributes) throws IOException {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The state is set before the listener runs, so a listener that calls start()
                    // from here finds PREPARED and the start is obeyed.
                    state = State.PREPARED;
                    preparedListener.onPrepared(mp);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    state = State.COMPLETED;
                    completionListener.onCompletion(mp);
                }
            });
        }
        else {
            mediaPlayer.reset();
        }
        // If setDataSource() throws, the state stays IDLE and the IOException reaches the caller.
        // PREPARING is set only after prepareAsync() has been called.
        state = State.IDLE;
        mediaPlayer.setAudioAttributes(attributes);
        mediaPlayer.setDataSource(url);
        mediaPlayer.prepareAsync();
        state = State.PREPARING;
    }

    void start() {
        if (supports(Command.START)) {
            mediaPlayer.start();
            state = State.STARTED;
        }
    }

    void pause() {
        if (supports(Command.PAUSE)) {
            mediaPlayer.pause();
            state = State.PAUSED;
        }
    }

    void stop() {
        if (supports(Command.STOP)) {
            mediaPlayer.stop();
            state = State.STOPPED;
        }
    }

    void seekTo(int position) {
        if (supports(Command.SEEK_TO))
            mediaPlayer.seekTo(position);
    }

    /**
     * Frees the MediaPlayer; the next prepare() makes a new one.
     */
    void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        state = State.IDLE;
    }
}
