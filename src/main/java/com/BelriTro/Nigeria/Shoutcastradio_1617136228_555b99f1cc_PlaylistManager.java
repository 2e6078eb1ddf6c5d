package com.BelriTro.Nigeria;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous
 * playlist management tasks in a service on a separate handler thread.
 */
public class Shoutcastradio_1617136228_555b99f1cc_PlaylistManager extends IntentService {


    /**
     * PlaylistManager broadcasts intents with these actions when
     * playlists are successfully loaded, expanded or saved.
     * <p>
     * ERROR can be broadcast as well. If there is an error,
     * the current status (an instance of PlaylistStatus) is
     * stripped to a string and included with extra data.
     * <p>
     * NOT_LOADED can also be broadcast as a result of a failed load operation.
     */
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Volatile because onHandleIntent() writes it on the worker thread while onDestroy() reads it
     * on the main thread. setStatus() also copies it to preferences, and clients read that copy
     * through loadStatus().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These actions are handled when raised via startService() or an equivalent method.
     * <p>
     * The manager doesn't report its status while it's loading or expanding a playlist--it can
     * broadcast a list of extra data only when it's completed or cancelled. So, if a client
     * seeks to know the volatile status of an ongoing load or expand operation, it should call
     * the method loadStatus(), or the convenience methods isExpanding(), isLoadingOrExpanding(),
     * or isSavingOrExpanding().
     * <p>
     * Note: the CANCEL action is handled immediately when requested, by setting a CANCEL flag;
     * if there's an ongoing operation, its status will be reported as CANCELLED_{operation}.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * loadStatus() reads from this same preferences name, so changing it drops the status already
     * stored.
     */
    private static final String PREFS_NAME = "com.BelriTro.Nigeria.Shoutcastradio_1617136228_555b99f1cc.PlaylistManager";

    /**
     * Intent extra data.
     */
    private static final String EXTRA_FILENAME = "com.BelriTro.Nigeria.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BelriTro.Nigeria.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.BelriTro.Nigeria.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.BelriTro.Nigeria.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.BelriTro.Nigeria.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BelriTro.Nigeria.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.BelriTro.Nigeria.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.BelriTro.Nigeria.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.BelriTro.Nigeria.PlaylistManager.extra.STATUS";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set on the main thread in onStartCommand() and read on the worker thread. Nothing in this
     * class clears it, so once set, every later LOAD or EXPAND handled by this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Held in fields so that onStartCommand() and onDestroy() can cancel the operation running on
     * the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives each service instance within the process. It is replaced only after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Preferences key under which the current status is stored.
     */
    private static final String PREF_STATUS = "STATUS";

    public Shoutcastradio_1617136228_555b99f1cc_PlaylistManager() {
        super(Shoutcastradio_1617136228_555b99f1cc_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Services are also "contexts." Create the BroadcastManager scoped to this context.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Only load and expand are cancelled here. A save is left to finish, and that depends on
     * status still being SAVING at this point.
     */
    @Override
    public void onDestroy() {
        /*
        If loading or expanding is going on at the time this service is destroyed, cancel it.
        A file save is not cancelled.
         */
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.state == Playlist.PlaylistFile.State.STARTED ||
                        playlistFile.state == Playlist.PlaylistFile.State.IN_PROGRESS)) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.State.STARTED ||
                        playlistExpander.state == Playlist.PlaylistExpander.State.IN_PROGRESS)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService runs intents one at a time in arrival order. A CANCEL queued behind a long
     * load would only run after that load finished, so it is acted on here on the main thread. It
     * is still passed to super, which queues it, and onHandleIntent() then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
        CANCEL is handled here, right away, instead of waiting in the queue for onHandleIntent().
         */
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the limit is one day. A value of 0 turns the age check off.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A null or empty filename fails at once. With a null name the error broadcast carries
            // no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist savedPlaylist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation is checked only after loadPlaylist() returns. By then a fresh load may
            // already have called AudioService.onPlaylistLoaded(), but currentPlaylist is left
            // unchanged.
            if (cancelled ||
                    (playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status set inside loadPlaylist() goes out with the broadcast: STALE, NOT_FOUND or
            // ERROR_LOADING. Clients use it to tell why nothing was loaded.
            if (savedPlaylist == null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcast);

                return;
            }

            // Create an intent notifying clients that the playlist has been loaded.
            final Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so that a receiver calling getCurrentPlaylist() gets the new
            // playlist.
            currentPlaylist = savedPlaylist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, savedPlaylist.id);
            localBroadcastManager.sendBroadcast(broadcast);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // A current playlist is required in order to expand.
            final Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Each resource id defaults to 0. Resources.getStringArray(0) throws, so all four
            // extras must be supplied.
            final String playlistId = playlist.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename does not, and then
            // savePlaylist() rejects it and broadcasts ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            final Playlist expandedPlaylist;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                final Resources resources = getResources();
                if (resources != null) {
                    // Create the expander, and pass it the configuration details that it needs.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    // Expand all the audio track files.
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

                    playlistExpander.baseUrl = playlist.baseUrl;
                    playlistExpander.imageUrl = playlist.imageUrl;
                    playlistExpander.author = playlist.author;
                    playlistExpander.category = playlist.category;

                    expandedPlaylist = playlistExpander.expand(files, titles,
                            descriptions, trackTypeStrings).toPlaylist();
                } else {
                    expandedPlaylist = null;
                }
            }

            // If the operation was cancelled, set status and inform clients, then return.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // If the expanded playlist isn't null, it means that expanding completed successfully.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Playback gets the expanded playlist; currentPlaylist is switched to it below.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // Create an intent notifying clients that the playlist has been expanded.
                final Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                localBroadcastManager.sendBroadcast(broadcast);

                // Runs after the EXPANDED broadcast. The stored status then ends as SAVED or
                // ERROR_SAVING, overwriting EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds when this intent is reached in the queue.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // CANCEL was handled in onStartCommand().
        }
    }

    /**
     * Convenience method (for starting a playlist service) to create a load intent.
     *
     * @return Returns an intent that starts this service, configured to load the playlist
     * saved in the given file, whatever its age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context,
                Shoutcastradio_1617136228_555b99f1cc_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the staleness check, so a file of any age loads.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // A new file object for each load, so that cancelling targets the current operation.
        playlistFile = new Playlist.PlaylistFile();

        Playlist playlist = null;
        try {
            // Taken before the load. The age of the file is this time minus the stored timestamp.
            final long loadStartTime = System.currentTimeMillis();

            playlistFile.load(this, filename);

            if (playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
                if (playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            final long ageMillis = loadStartTime - playlistFile.timestamp;

            // Example: with a limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE
            // and null is returned. A timestamp in the future gives a negative age and also counts
            // as stale.
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = new Playlist(playlistFile, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING. A null
     * filename is left out of that broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every change is persisted so that loadStatus() from other components sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatusPreference(PREF_STATUS, status);
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        final SharedPreferences.Editor e = prefs.edit();
        if (e != null) {
            e.putString(key, status.name());
            // commit() writes synchronously before returning, so the stored status is current as
            // soon as setStatus() returns.
            e.commit();
        }
    }

    /**
     * Reads the persisted value, so the result survives the service. A process killed
     * mid-operation leaves LOADING, EXPANDING or SAVING stored. valueOf() throws if the stored
     * name is not a PlaylistStatus constant.
     */
    static PlaylistStatus loadStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    private void broadcastSaved(final String savedFilename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, savedFilename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends the status held at call time, so setStatus() must come first. Null filename or id
     * extras are left out.
     */
    private void broadcastError(final String intentFilename, final String intentPlaylistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (intentFilename != null) {
            broadcast.putExtra(EXTRA_FILENAME, intentFilename);
        }
        if (intentPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, intentPlaylistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Static so that the static action constants above can call it during class initialisation.
     */
    public static String getActionPrefix() {
        return "com.BelriTro.Nigeria.Shoutcastradio_1617136228_555b99f1cc.PlaylistManager.";
    }
}
