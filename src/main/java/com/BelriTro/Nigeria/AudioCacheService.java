/*
 * Keeps an AudioCacheMap of audio URIs, their file paths and download status, and drives separate
 * downloader, loader, saver and updater services through intents. Each of those services reports
 * back through local broadcasts, which four inner receivers registered in onCreate turn into map
 * updates and this service's own AudioCache broadcasts. onStartCommand maps incoming actions onto
 * download, delete, save and load. Every status change in the adopted map stamps lastChangeTime,
 * and hasUnsavedChanges compares it with the start time of the last confirmed save. The
 * savingFile, loadingFile and queuedLoad fields stop duplicate saves and loads. pendingDownloads
 * and activeDownloads decide when the service leaves the foreground. A static registry maps cache
 * filenames to maps, so a map can be looked up by name anywhere in the process.
 */
package com.BelriTro.Nigeria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Audio cache service: downloads audio files and keeps
 * track of them in an audio cache map.
 */
public class AudioCacheService extends Service implements CacheManager {
    /* BroadcastManager used to send notifications/broadcasts
     * within this process only. */
    LocalBroadcastManager broadcastManager;
    /**
     * The map currently in use. setCurrentFile and mergeAndDelete can replace it and onDestroy
     * sets it to null, so every public accessor below checks for null first.
     */
    AudioCacheMap cacheMap;
    /**
     * Optional second listener, called by broadcastingStatusListener after the STATUS_CHANGE
     * broadcast when it is not null.
     */
    private CacheStatusListener statusListener;
    /**
     * Each receiver field is non-null only while registered. onCreate registers a receiver only if
     * its field is null, and onDestroy sets it back to null so a later onCreate registers it
     * again.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose downloads this service started or saw as DOWNLOADING. The set is created lazily
     * and reset to null whenever it empties, so null means no pending downloads.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Goes up by one each time a download enters the foreground and down in onDownloadFinished;
     * the foreground state ends when it reaches zero.
     */
    private int activeDownloads;
    /**
     * Name of the cache file the current map belongs to, empty until setCurrentFile. SAVE_CACHE
     * and LOAD_CACHE use it when they carry no filename, and each download carries it as
     * AUDIO_CACHE_FILENAME.
     */
    String currentFile = "";
    /**
     * A load waiting for the current save to finish. The saver receiver starts it after any save
     * result and then clears it.
     */
    private String queuedLoad = "";
    /**
     * All three are epoch milliseconds and start at zero. lastSaveTime takes saveStartTime only
     * when a save is confirmed.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Name of the load or save in flight, or empty when there is none. A request for the same name
     * is ignored while it runs, and results for other names are dropped. onCreate sets both to
     * empty; they stay null until then, but the code always calls equals on the other string, so a
     * null field just fails to match.
     */
    private String loadingFile, savingFile;

    /**
     * Static, so it outlives a single service instance and is shared by every instance in the
     * process. It is created lazily as a ConcurrentHashMap on the first registerCache with a
     * non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Turns the map's delete results into broadcasts. The service attaches it to every map it
     * adopts, and onDestroy detaches it.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String filename, String path, boolean deleted) {
            // On failure the ERROR broadcast carries a localized message that names the path.
            if (deleted)
                notifyDeleted(filename, path);
            else
                notifyError(filename, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Attached to every adopted map, so each status change both marks the cache dirty and goes out
     * as a STATUS_CHANGE broadcast carrying the enum name and the key.
     */
    private CacheStatusListener broadcastingStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // Setting this makes hasUnsavedChanges true, so saveIfChanged will write the map on
            // the next finished download or on onDestroy.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.BelriTro.Nigeria.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.BelriTro.Nigeria.extra.STATUS", status.name());
            intent.putExtra("com.BelriTro.Nigeria.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            // Notify the registered status listener, if any.
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * The map is built before onCreate, so it has no status listener until onCreate attaches one;
     * status changes made before then are neither broadcast nor time-stamped.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any receiver is registered or any notify method
        // sends.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. This one has low importance, is
        // hidden on the lock screen, and has no badge, lights or vibration, to suit a progress
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map, or the shared EMPTY one, before the listener is attached, so
        // that listener is never set on EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
        // From here on, status changes are broadcast and stamp lastChangeTime.
        cacheMap.statusListener = broadcastingStatusListener;
        // Register to receive downloaded, downloading, etc.
        // from the file downloader.
        if (downloaderReceiver == null) {
            // The filter covers the five downloader actions, and FileDownloaderReceiver checks the
            // action itself.
            IntentFilter downloadFilter = new IntentFilter("com.BelriTro.Nigeria.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.BelriTro.Nigeria.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.BelriTro.Nigeria.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.BelriTro.Nigeria.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.BelriTro.Nigeria.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
        }
        // Register to receive saves/cancellations/errors
        // from the saver.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.BelriTro.Nigeria.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.BelriTro.Nigeria.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.BelriTro.Nigeria.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Reset together with the registration, so a new instance never treats an old save as
            // still in flight.
            savingFile = "";
        }
        // Register to receive loads/load failures
        // from the loader.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.BelriTro.Nigeria.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.BelriTro.Nigeria.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.BelriTro.Nigeria.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.BelriTro.Nigeria.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // Same reset for loads.
            loadingFile = "";
        }
        // Register to receive saves/cancellations
        // from updater.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.BelriTro.Nigeria.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.BelriTro.Nigeria.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.BelriTro.Nigeria.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM are accepted but do nothing, and unknown actions fall through to the
        // return.
        String action = intent.getAction();
        if (action.equals("com.BelriTro.Nigeria.AudioCache.action.START")) {
            ; // Nothing to do here so far.
        }
        else if (action.equals("com.BelriTro.Nigeria.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.BelriTro.Nigeria.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile. If both are empty, startSave
            // does nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // With ONLY_IF_CHANGED false (the default), the save runs whether or not anything
            // changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.BelriTro.Nigeria.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                save(filename);
        }
        else if (action.equals("com.BelriTro.Nigeria.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.BelriTro.Nigeria.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // Same fallback as SAVE_CACHE. startLoad ignores an empty name.
            startLoad(filename);
        }
        else if (action.equals("com.BelriTro.Nigeria.AudioCache.action.SET_ITEM")) {
            ; // Nothing to do here so far.
        }
        else if (action.equals("com.BelriTro.Nigeria.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.BelriTro.Nigeria.extra.FROM_URI");
            boolean overwriteIfExists = intent.getBooleanExtra("com.BelriTro.Nigeria.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.BelriTro.Nigeria.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.BelriTro.Nigeria.extra.AUTOPLAY_INTENT");
            // Returns a boolean that is dropped here; the result is reported later through
            // broadcasts.
            download(uri, overwriteIfExists, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.BelriTro.Nigeria.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.BelriTro.Nigeria.extra.FROM_URI");
            delete(uri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver commands.
        return START_NOT_STICKY;
    }

    /**
     * Every call posts the same notification id, so one notification stands for all active
     * downloads while the counter tracks how many there are.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Writes to currentFile. When currentFile is empty, startSave's checks turn this into a no-op.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFile, cacheMap);
        }
    }
    final void save(String filename) {
        startSave(filename, cacheMap);
    }

    private void startSave(String filename, AudioCacheMap map) {
        // Skips the save when the name is empty, the map is null, or a save for the same name is
        // already running. A save for a different name replaces savingFile, so only the latest
        // save's result is acted on.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the target name before the saver starts, so findCache
            // can return it by that name.
            registerCache(filename, map);
            intent.putExtra("com.BelriTro.Nigeria.extra.FILENAME", filename);
            savingFile = filename;
            // Recorded now so that, once the save is confirmed, changes made while it ran still
            // count as unsaved.
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service, unlike the loader, which uses startService.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0) {
            // Check to see if we're already loading this filename.
            // If so, we do not want to load it again.
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.BelriTro.Nigeria.extra.FILENAME", filename);
                // Set before the loader starts, so a second request for the same name arriving in
                // between is ignored.
                loadingFile = filename;
                startService(intent);
                // The queued load is now running.
                if (filename.equals(queuedLoad))
                    queuedLoad = "";
            }
        }
    }

    /**
     * A null map removes the entry and an empty name is ignored. Repeated registration under a
     * name replaces the earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            if (map != null)
                cacheRegistry.put(filename, map);
            else
                cacheRegistry.remove(filename);
        }
    }

    public static AudioCacheMap findCache(String filename) {
        // Returns null before the first registration, and also for names never registered.
        if (filename != null && filename.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(filename);
        return null;
    }

    final void setCurrentFile(String filename, boolean merge) {
        // If no map is registered under the name, a fresh empty map is created, registered and
        // loaded. Otherwise the registered map is adopted and given this service's callbacks. With
        // merge, mergeFrom is called on it with the old map; for example, with the current map in
        // memory and a loaded map registered under "x", setCurrentFile("x", true) folds the
        // current map into the loaded one and keeps the loaded one.
        AudioCacheMap newCache = findCache(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
            cacheMap.statusListener = broadcastingStatusListener;
            registerCache(filename, cacheMap);
            startLoad(filename);
        }
        else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = broadcastingStatusListener;
            // The identity check keeps a map from merging into itself when the name already points
            // at the current map.
            if (merge && cacheMap != null && newCache != cacheMap)
                newCache.mergeFrom(cacheMap);
            cacheMap = newCache;
        }
        // Set last, after the map change, so currentFile and cacheMap always match once the method
        // returns.
        currentFile = filename;
    }

    /**
     * Both times start at zero, so a new service is clean until its first status change.
     * lastSaveTime only moves when the saver reports SAVED for the current savingFile, and then to
     * the time that save started.
     */
    private boolean hasUnsavedChanges() {
        // Worked case: a save starts at 900, a status change happens at 1000, and SAVED arrives at
        // 1100. lastSaveTime becomes 900, and 1000 > 900 keeps the cache dirty.
        return lastChangeTime > lastSaveTime;
    }

    private void addPending(String uri) {
        // ArraySet ignores duplicates, so adding the same URI at download start and again on
        // DOWNLOADING leaves one entry.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    final boolean isPending(String uri) {
        // False when the set is null, which means nothing is pending, and false for a null URI.
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    // Leaves the foreground state once no downloads remain.
    private void onDownloadFinished() {
        // The count is clamped at zero, so extra finish calls cannot push it negative and delay
        // the next stop.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // The save comes before leaving the foreground, so the map is written once the last
            // download ends. stopForeground(true) also removes the progress notification.
            saveIfChanged();
            stopForeground(true);
        }
    }

    // Merges a loaded cache file into the current map, then deletes that file.
    private boolean mergeAndDelete(String filename) {
        // Never merges the current file into itself. The loader must already have registered a map
        // under filename, or nothing happens and false is returned.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap newCache = findCache(filename);
            if (newCache != null) {
                newCache.deleteCallback = deleteCallback;
                newCache.statusListener = broadcastingStatusListener;
                // mergeFrom is called on the loaded map with the current map, and the loaded map
                // then becomes the current one.
                if (newCache != cacheMap && cacheMap != null)
                    newCache.mergeFrom(cacheMap);
                cacheMap = newCache;
                // The merged map is now registered under currentFile, so a save of currentFile
                // writes the merged contents; registerCache ignores this when currentFile is
                // empty.
                registerCache(currentFile, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    // AudioCacheDeleteListener ignores the result, so a failed delete goes
                    // unreported.
                    FileDeleter deleter = new FileDeleter(new AudioCacheDeleteListener(this, path));
                    deleter.execute(path);
                }
                // The file is marked not found in preferences whether or not it existed or was
                // deleted, and its registry entry is dropped after that.
                markNotFound(this, filename);
                if (cacheRegistry != null)
                    cacheRegistry.remove(filename);
                return true;
            }
        }
        return false;
    }

    public final boolean cache(String uri) {
        // Downloads without overwrite or autoplay. The result follows download's rules.
        return download(uri, false, false, null);
    }

    private NotificationCompat.Builder downloadNotificationBuilder() {
        // Built once and reused. PROGRESS updates change the text and progress on this same
        // builder, so later builds keep the latest values.
        if (notificationBuilder == null) {
            notificationBuilder = (
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            );
        }
        return notificationBuilder;
    }

    public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A URI already pending counts as success, without a second download or foreground
        // increment.
        if (isPending(uri))
            return true;
        // Returns false for a null map, a null or empty URI, or, further on, when there is no
        // connection.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // A cached entry whose file still exists only gets READY and an ALREADY_IN_CACHE
            // broadcast. If the file is gone, the method falls through and downloads again.
            if (!overwrite && cacheMap.isCached(uri)) {
                String existingFile = cacheMap.getFilePath(uri);
                if (new File(existingFile).exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    notifyAlreadyInCache(uri, existingFile);
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                // The foreground count goes up before the downloader starts, so the finish that
                // the receivers later call has a matching increment.
                startForegroundNotification(downloadNotificationBuilder().setContentText("").build());
                // Queue the item and start the download.
                cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                // mkdirs result is not checked; when the directory already exists it returns false
                // with no effect.
                new File(cacheMap.getDirectory()).mkdirs();
                // A fresh path is stored in the map before the downloader runs, and that same
                // stored path is sent as TO_PATH, so the map and the downloader agree on where the
                // file lands.
                String toFilePath = cacheMap.newFilePath(uri);
                cacheMap.setFilePath(uri, toFilePath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.BelriTro.Nigeria.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.BelriTro.Nigeria.extra.TO_PATH", cacheMap.getFilePath(uri));
                downloadIntent.putExtra("com.BelriTro.Nigeria.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.BelriTro.Nigeria.extra.AUTOPLAY", autoPlay);
                // Tags the download with the cache file it belongs to, so the receiver can tell
                // whether a result still belongs to the current file after a switch.
                downloadIntent.putExtra("com.BelriTro.Nigeria.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.BelriTro.Nigeria.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    downloadIntent.putExtra("com.BelriTro.Nigeria.extra.AUTOPLAY_INTENT", autoPlayIntent);
                // Don't let the downloader service overwrite.
                downloadIntent.putExtra("com.BelriTro.Nigeria.extra.OVERWRITE", false);
                // Supply a list of unacceptable content types
                // to reject HTML responses.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.BelriTro.Nigeria.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // Marked pending only after the service start call. The DOWNLOADING broadcast adds
                // it again, which is harmless.
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    public final boolean delete(String uri) {
        // Requires a connection and a cached entry. The return is true even when the stored path
        // is empty, in which case nothing is changed.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (ConnectivityChecker.isConnected() && cacheMap.isCached(uri)) {
                final String path = cacheMap.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The file is deleted asynchronously, and the map changes only in this
                        // callback, after a successful delete.
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
                            @Override
                            public void onResult(boolean status) {
                                if (status) {
                                    // After the file is successfully deleted,
                                    // mark the item as not downloaded.
                                    cacheMap.setDownloaded(uri, false);
                                    // READY here means tracked but no longer downloaded. The
                                    // status change is broadcast and marks the cache dirty.
                                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                                    notifyDeleted(uri, path);
                                }
                                else {
                                    notifyError(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        // Now run the deleter task...
                        deleter.execute(path);
                    }
                    else {
                        // The file is already gone; just update the map.
                        cacheMap.setDownloaded(uri, false);
                        // No DELETED broadcast goes out in this branch, only the status change.
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final String getCacheDirectory() {
        // This and the accessors below forward to the map and return empty defaults when cacheMap
        // is null, which is the case after onDestroy.
        if (cacheMap != null)
            return cacheMap.getDirectory();
        return "";
    }
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) return cacheMap.getItem(uri);
        return CacheItem.empty();
    }
    public final boolean isTracked(String uri) {
        if (cacheMap != null)
            return cacheMap.isTracked(uri);
        return false;
    }
    public final boolean isCached(String uri) {
        if (cacheMap != null)
            return cacheMap.isCached(uri);
        return false;
    }
    public final void setFlag(String uri, boolean value) {
        // Sets the map's downloaded flag for the URI.
        if (cacheMap != null) cacheMap.setDownloaded(uri, value);
    }

    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) cacheMap.setProgress(uri, progress);
    }
    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (cacheMap != null) cacheMap.setStatus(uri, status);
    }
    public final void setProgressStatus(String uri, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) cacheMap.setProgressStatus(uri, progress, status);
    }

    public final String getFilePath(String uri) {
        if (cacheMap != null) return cacheMap.getFilePath(uri);
        return "";
    }

    public final String getFileName(String uri) {
        if (cacheMap != null) return cacheMap.getFileName(uri);
        return "";
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no result broadcast can reach the service while it shuts
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is set to null, since startSave needs a non-null map; it writes
        // to currentFile.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may still be held in the static registry. Detaching the listeners stops it
            // from calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance, so clients in the same process
        // call the service directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind for clients that bind again later.
        return true;
    }

    /**
     * Sent after a download lands, whether it was recorded here or by the updater.
     */
    final void notifyDownloaded(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.BelriTro.Nigeria.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.BelriTro.Nigeria.extra.FROM_URI", uri);
        intent.putExtra("com.BelriTro.Nigeria.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyAlreadyInCache(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.BelriTro.Nigeria.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.BelriTro.Nigeria.extra.FROM_URI", uri);
        intent.putExtra("com.BelriTro.Nigeria.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.BelriTro.Nigeria.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.BelriTro.Nigeria.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.BelriTro.Nigeria.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.BelriTro.Nigeria.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyDeleted(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.BelriTro.Nigeria.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.BelriTro.Nigeria.extra.FROM_URI", uri);
        intent.putExtra("com.BelriTro.Nigeria.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty FILE and no message, for failures that name no file or text.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.BelriTro.Nigeria.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.BelriTro.Nigeria.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyError(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.BelriTro.Nigeria.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.BelriTro.Nigeria.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.BelriTro.Nigeria.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the key "notfound_" plus the filename as true in the private "AudioCacheService"
     * preferences. apply writes asynchronously, and an empty name is skipped.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            final SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + file, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * BROADCAST RECEIVER DEFINITIONS
     */
    // Listen for status changes (download complete, etc.)
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is tested with its own if, but only one can match. sameAsCurrent is true
            // when the download was started for the cache file now current; otherwise the result
            // is handled here only if the URI is tracked in the current map.
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.BelriTro.Nigeria.extra.AUDIO_CACHE_FILENAME");
            final boolean sameAsCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFile);
            if ("com.BelriTro.Nigeria.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.BelriTro.Nigeria.extra.FROM_URI");
                // DOWNLOADING moves the status on, marks the URI pending and rebroadcasts under
                // the AudioCache action.
                if (uri != null && uri.length() > 0 && (sameAsCurrent || cacheMap.isTracked(uri))) {
                    String toPath = intent.getStringExtra("com.BelriTro.Nigeria.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    addPending(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.BelriTro.Nigeria.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.BelriTro.Nigeria.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.BelriTro.Nigeria.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.BelriTro.Nigeria.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.BelriTro.Nigeria.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Updates this map only for the current file or a URI it tracks. The updater
                    // branch below handles the other cache file independently.
                    if (sameAsCurrent || cacheMap.isTracked(uri)) {
                        String toPath = intent.getStringExtra("com.BelriTro.Nigeria.extra.TO_PATH");
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.BelriTro.Nigeria.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.BelriTro.Nigeria.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // Continue anyway
                                }
                            }
                        }
                        // Read before the URI is removed from the pending set, since isPending
                        // would be false afterwards and the finish would be skipped.
                        final boolean playbackPending = sameAsCurrent || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        notifyDownloaded(uri, toPath);
                        // Only downloads for the current file or pending here release a foreground
                        // count.
                        if (playbackPending)
                            onDownloadFinished();
                    }
                    // A download tagged with another cache file is recorded in that file by the
                    // updater service, even when this map also tracks the URI.
                    if (!sameAsCurrent) {
                        // Let the updater record the download
                        // in the other audio cache file.
                        String toPath = intent.getStringExtra("com.BelriTro.Nigeria.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && uri != null && !uri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            final Intent i = new Intent("com.BelriTro.Nigeria.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra, including AUTOPLAY and
                            // AUTOPLAY_INTENT, so the updater result can start playback later,
                            // unless the branch above already did for a URI tracked here.
                            i.putExtras(intent.getExtras());
                            if (cacheMap.isTracked(uri))
                                i.putExtra("com.BelriTro.Nigeria.extra.AUTOPLAY", false);
                            // The original cache filename, URI and path are written explicitly
                            // under the keys the updater reads.
                            i.putExtra("com.BelriTro.Nigeria.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            i.putExtra("com.BelriTro.Nigeria.extra.KEY", uri);
                            i.putExtra("com.BelriTro.Nigeria.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            if ("com.BelriTro.Nigeria.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.BelriTro.Nigeria.extra.FROM_URI");
                // Progress comes only from the byte counts. Missing extras default to 0, which
                // gives setProgress(0, 0, false).
                if (uri != null && uri.length() > 0 && (sameAsCurrent || cacheMap.isTracked(uri))) {
                    long downloadProgress = intent.getLongExtra("com.BelriTro.Nigeria.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.BelriTro.Nigeria.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.BelriTro.Nigeria.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null) {
                        // For example, "/files/audio/a.mp3" yields "a.mp3", and "a.mp3", with no
                        // separator, is used whole. The backslash is tried only when there is no
                        // forward slash.
                        int slashIndex = toPath.lastIndexOf('/');
                        if (slashIndex < 0) slashIndex = toPath.lastIndexOf('\\');
                        // Now, either toPath is filename, or filename follows slashIndex.
                        // (Don't check > 0 because root could be "/" for unlikely root toPath).
                        filename = slashIndex >= 0 ? toPath.substring(slashIndex + 1) : toPath;
                    }
                    Notification notification = (
                        downloadNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)downloadProgress, false)
                            .build()
                    );
                    // Posted under the foreground notification's id, so it updates that one
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.BelriTro.Nigeria.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.BelriTro.Nigeria.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (sameAsCurrent || cacheMap.isTracked(uri))) {
                    // CANCELLED status is set first, and the URI leaves pending only if this
                    // service counted it.
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    if (sameAsCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        onDownloadFinished();
                    }
                }
            }
            if ("com.BelriTro.Nigeria.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.BelriTro.Nigeria.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (sameAsCurrent || cacheMap.isTracked(uri))) {
                    // ERROR status is set first. The broadcast carries the downloader's message
                    // when there is one, else the message-less notifyError form is used.
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.BelriTro.Nigeria.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.BelriTro.Nigeria.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.BelriTro.Nigeria.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.BelriTro.Nigeria.extra.FILE", uri);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        notifyError();
                    }
                    // Same release rule as for cancellation, so a failed download also lets the
                    // service leave the foreground.
                    if (sameAsCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    // Listen for status changes from our updater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // SAVED means the updater recorded a download in another cache file. If AUTOPLAY
            // survived the copy, playback starts here.
            if ("com.BelriTro.Nigeria.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.BelriTro.Nigeria.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String toPath = intent.getStringExtra("com.BelriTro.Nigeria.extra.PATH");

                    if (intent.getBooleanExtra("com.BelriTro.Nigeria.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.BelriTro.Nigeria.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Continue anyway
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED, but only a URI pending here releases a
                    // foreground count.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        notifyDownloaded(uri, toPath);
                        onDownloadFinished();
                    }
                    else {
                        notifyDownloaded(uri, toPath);
                    }
                }
            }
            else if ("com.BelriTro.Nigeria.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.BelriTro.Nigeria.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Updater errors send no broadcast; they only release a pending count.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        onDownloadFinished();
                    }
                }
            }
            else if ("com.BelriTro.Nigeria.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.BelriTro.Nigeria.extra.KEY");
                // Cancellation is handled the same way as an updater error.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    onDownloadFinished();
                }
            }
        }
    }
    // Listen for status changes from our save service
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All three results are acted on only when they name the save in flight. Each one
            // clears savingFile and then starts any queued load, so a load never overlaps a save
            // through this path.
            final String action = intent.getAction();
            final String filename;
            if ("com.BelriTro.Nigeria.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.BelriTro.Nigeria.extra.FILENAME");
                // Only a result for the save in progress counts, so stale results are ignored.
                // lastSaveTime takes the time the save started, so changes made while it ran stay
                // unsaved for hasUnsavedChanges.
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = saveStartTime;
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.BelriTro.Nigeria.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory("android.intent.category.DEFAULT");
                    saveIntent.putExtra("com.BelriTro.Nigeria.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saveIntent);
                    // Cleared so a later save of the same name is no longer blocked by the
                    // duplicate check in startSave.
                    savingFile = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        // startLoad would also clear queuedLoad when the names match; it is
                        // cleared here in every case.
                        startLoad(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
            else if ("com.BelriTro.Nigeria.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.BelriTro.Nigeria.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the cache stays dirty.
                    notifyCancelled(filename);
                    savingFile = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        startLoad(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
            else if ("com.BelriTro.Nigeria.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.BelriTro.Nigeria.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save also leaves lastSaveTime unchanged.
                    notifyError();
                    savingFile = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        startLoad(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
        }
    }

    // Listen for status changes from our load service
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // MERGE_AND_DELETE results come from loads that fold another file into the current
            // map. They never touch loadingFile, and their errors are dropped.
            final String action = intent.getAction();
            final String filename;
            if ("com.BelriTro.Nigeria.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.BelriTro.Nigeria.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.BelriTro.Nigeria.extra.MERGE_AND_DELETE", false)) {
                        // The timestamp and LOADED broadcast happen only if a loaded map was found
                        // and merged, so the merged map counts as unsaved.
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // Loads for a name that is no longer current are ignored. A current-file
                        // load adopts the map registered under that name and merges the in-memory
                        // map into it.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedLoad))
                            queuedLoad = "";
                        // Marks the cache dirty, so the merged result is written by the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.BelriTro.Nigeria.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.BelriTro.Nigeria.extra.FILENAME");
                // If we're not waiting for the filename, forget about it.
                if (filename != null && filename.equals(loadingFile)) {
                    notifyCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.BelriTro.Nigeria.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.BelriTro.Nigeria.extra.FILENAME");
                if (intent.getBooleanExtra("com.BelriTro.Nigeria.extra.MERGE_AND_DELETE", false)) {
                    // A missing merge source is recorded in preferences with no broadcast.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    notifyError();
                    loadingFile = "";
                }
            }
            else if ("com.BelriTro.Nigeria.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.BelriTro.Nigeria.extra.FILENAME");
                // Errors from merge loads are ignored; only an error for the load in flight is
                // reported and cleared.
                if (!intent.getBooleanExtra("com.BelriTro.Nigeria.extra.MERGE_AND_DELETE", false)) {
                    // If we're not waiting for the filename, forget about it.
                    if (filename != null && filename.equals(loadingFile)) {
                        notifyError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

}
