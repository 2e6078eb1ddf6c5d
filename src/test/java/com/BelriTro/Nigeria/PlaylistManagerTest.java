/*
 * Drives the playlist manager service through its action intents under Robolectric and checks the
 * first local broadcast each run produces, the manager's static current playlist and its saved
 * status. setUp resets the local broadcast manager, records the five result actions and installs a
 * fresh playlist as the current one, so each test starts from the same shared static state.
 * Expanding builds tracks from four parallel resource arrays, saving writes the current playlist
 * to an app file, and loading reads it back or reports why it could not.
 */
package com.BelriTro.Nigeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are built as PREFIX plus "action.X" or "broadcast.X", while extras use the separate
     * EXTRA prefix, so the two must not be swapped.
     */
    private static final String PREFIX = "com.BelriTro.Nigeria.Shoutcastradio_1617136228_555b99f1cc.PlaylistManager.";
    private static final String EXTRA = "com.BelriTro.Nigeria.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver that Services.record registers; the runUntil conditions read it while
     * broadcasts are added.
     */
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        // The reset must come before record, or the receiver would be registered on the previous
        // test's broadcast manager and miss this application's broadcasts.
        Services.reset();
        received = Services.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        Playlist playlist = new Playlist("sb", "Soundboard");
        playlist.baseUrl = "http://127.0.0.1:8000/sounds";
        playlist.author = "BelriTro";
        // The current playlist is static in the manager, so setting it here replaces whatever an
        // earlier test left behind.
        Shoutcastradio_1617136228_555b99f1cc_PlaylistManager.setCurrentPlaylist(playlist);
    }

    private Intent intent(String action) {
        // An explicit component, so startService reaches the manager class and Services.runUntil
        // can build it from the intent.
        return new Intent(PREFIX + action, null, app, Shoutcastradio_1617136228_555b99f1cc_PlaylistManager.class);
    }

    /** Starts the manager with the intent and returns the broadcast that ends its work. */
    private Intent run(Intent intent) throws Exception {
        // Clearing first makes get(0) the first broadcast of this run; runUntil fails after ten
        // seconds if none arrives.
        received.clear();
        app.startService(intent);
        Services.runUntil(() -> !received.isEmpty());
        return received.get(0);
    }

    private PlaylistStatus status() {
        return Shoutcastradio_1617136228_555b99f1cc_PlaylistManager.loadStatus(app);
    }

    private Intent expand() {
        // Element i of each of the four arrays becomes track i, so the arrays must have equal
        // lengths.
        return intent("action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.soundboard_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.soundboard_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.soundboard_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.soundboard_track_types);
    }

    @Test
    public void expandBuildsTracksSavesThemAndHandsThemToPlayback() throws Exception {
        // With SAVE_AFTER_EXPANDING the EXPANDED broadcast arrives first and run returns on it, so
        // the save is awaited separately further down.
        Intent result = run(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.playlist"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", result.getAction());
        assertEquals("sb", result.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Shoutcastradio_1617136228_555b99f1cc_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.tracks.size());
        Playlist.Track track = expanded.tracks.get(1);
        assertEquals("applause.mp3", track.file);
        assertEquals("http://127.0.0.1:8000/sounds/applause.mp3", track.url);
        assertEquals("Applause", track.title);
        assertEquals("Crowd applause", track.description);
        assertEquals("effect", track.type);
        // The author set in setUp survives expansion.
        assertEquals("BelriTro", expanded.author);
        Services.runUntil(() -> Services.find(received, PREFIX + "broadcast.PLAYLIST_SAVED") != null);
        assertEquals(PlaylistStatus.SAVED, status());

        // Playback gets the expanded playlist: its tracks can be played by name.
        SoundboardService playback = Robolectric.buildService(SoundboardService.class).create().get();
        // Registers a 1000 ms duration for the track's url so the shadow player can accept it as a
        // data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The file name alone selects the track, which works only because expansion handed the
        // playlist to playback; the looper is not idled, so the state is still Preparing.
        playback.onStartCommand(new Intent(playback.getPlayAction()).putExtra(AudioService.EXTRA_TRACK, "applause.mp3"), 0, 1);
        assertEquals(AudioService.PlaybackState.Preparing, playback.playbackState);
    }

    @Test
    public void expandFailsForUnequalArraysOrNoPlaylist() throws Exception {
        // Replacing the descriptions with a system array makes the lengths differ; the expansion
        // fails and the current playlist keeps zero tracks.
        Intent result = run(expand().putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes));
        assertEquals(PREFIX + "broadcast.ERROR", result.getAction());
        assertEquals("ERROR_EXPANDING", result.getStringExtra(EXTRA + "STATUS"));
        assertEquals(0, Shoutcastradio_1617136228_555b99f1cc_PlaylistManager.getCurrentPlaylist().tracks.size());

        // With no current playlist at all, expansion fails with the same status.
        Shoutcastradio_1617136228_555b99f1cc_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR_EXPANDING", run(expand()).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savedPlaylistLoadsBackWhole() throws Exception {
        run(expand());
        Playlist saved = Shoutcastradio_1617136228_555b99f1cc_PlaylistManager.getCurrentPlaylist();
        // Saves the playlist just expanded, since run(expand()) left it as the current one.
        Intent result = run(intent("action.SAVE").putExtra(EXTRA + "FILENAME", "whole.playlist"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", result.getAction());
        assertFalse(Shoutcastradio_1617136228_555b99f1cc_PlaylistManager.isSavingOrExpanding(app));

        // Clearing the current playlist first shows that everything checked below comes from the
        // file.
        Shoutcastradio_1617136228_555b99f1cc_PlaylistManager.setCurrentPlaylist(null);
        result = run(Shoutcastradio_1617136228_555b99f1cc_PlaylistManager.createLoadIntent(app, "whole.playlist"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", result.getAction());
        assertEquals("sb", result.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A load without MAX_AGE_MILLISECS leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(Shoutcastradio_1617136228_555b99f1cc_PlaylistManager.isLoadingOrExpanding(app));
        Playlist loaded = Shoutcastradio_1617136228_555b99f1cc_PlaylistManager.getCurrentPlaylist();
        assertEquals("Soundboard", loaded.name);
        assertEquals(saved.baseUrl, loaded.baseUrl);
        // imageUrl was never set, and it stays null through the save and load.
        assertNull(loaded.imageUrl);
        assertEquals(3, loaded.tracks.size());
        assertEquals(saved.tracks.get(2).url, loaded.tracks.get(2).url);
        assertEquals(saved.tracks.get(2).description, loaded.tracks.get(2).description);
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        // Saves setUp's playlist; the 5 ms sleep then makes the file older than the 1 ms maximum
        // age given to the load.
        run(intent("action.SAVE").putExtra(EXTRA + "FILENAME", "old.playlist"));
        Playlist current = Shoutcastradio_1617136228_555b99f1cc_PlaylistManager.getCurrentPlaylist();
        Thread.sleep(5);
        Intent result = run(intent("action.LOAD").putExtra(EXTRA + "FILENAME", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("STALE", result.getStringExtra(EXTRA + "STATUS"));
        // A stale file is not loaded, so the current playlist is still the very same object.
        assertSame(current, Shoutcastradio_1617136228_555b99f1cc_PlaylistManager.getCurrentPlaylist());

        // A missing file reports NOT_FOUND, while an empty file name is an error that also sets
        // the stored status to ERROR_LOADING.
        result = run(Shoutcastradio_1617136228_555b99f1cc_PlaylistManager.createLoadIntent(app, "none.playlist"));
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
        result = run(intent("action.LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(PREFIX + "broadcast.ERROR", result.getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void saveFailsWithoutAPlaylist() throws Exception {
        Shoutcastradio_1617136228_555b99f1cc_PlaylistManager.setCurrentPlaylist(null);
        // With no playlist the save fails and creates no file.
        Intent result = run(intent("action.SAVE").putExtra(EXTRA + "FILENAME", "empty.playlist"));
        assertEquals("ERROR_SAVING", result.getStringExtra(EXTRA + "STATUS"));
        assertFalse(app.getFileStreamPath("empty.playlist").exists());
    }

    @Test
    public void cancelEndsLoadAndExpand() throws Exception {
        // The saved file lets the load below find it, so the status reflects the cancel rather
        // than NOT_FOUND.
        run(intent("action.SAVE").putExtra(EXTRA + "FILENAME", "cancel.playlist"));
        ServiceController<Shoutcastradio_1617136228_555b99f1cc_PlaylistManager> manager =
                Robolectric.buildService(Shoutcastradio_1617136228_555b99f1cc_PlaylistManager.class).create();
        // CANCEL arrives before any work; the next load and the expand on this instance both end
        // as cancelled.
        manager.withIntent(intent("action.CANCEL")).startCommand(0, 1);
        received.clear();
        manager.withIntent(Shoutcastradio_1617136228_555b99f1cc_PlaylistManager.createLoadIntent(app, "cancel.playlist")).startCommand(0, 2);
        Services.runUntil(() -> !received.isEmpty());
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));

        received.clear();
        manager.withIntent(expand()).startCommand(0, 3);
        Services.runUntil(() -> !received.isEmpty());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        // A cancelled expansion leaves the current playlist's tracks empty.
        assertTrue(Shoutcastradio_1617136228_555b99f1cc_PlaylistManager.getCurrentPlaylist().tracks.isEmpty());
    }
}
