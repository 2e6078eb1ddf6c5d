/*
 * Exercises AudioCacheService against a local HTTP server: downloading into the cache, refusing
 * HTML and empty URIs, deleting, saving and loading cache files, switching and merging files, and
 * the bound CacheManager calls. Each test starts with Services.reset(), a new server on a free
 * port and a newly created service, and records the service's broadcasts into a list. Commands are
 * given by calling onStartCommand directly. Results are awaited by running until a named broadcast
 * appears in that list, and the list is cleared between steps so that each await sees only new
 * broadcasts.
 */
package com.BelriTro.Nigeria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * This is not real audio. The server labels it audio/mpeg, and the tests compare cached files
     * with these exact bytes.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts hits on /audio, so a test can show that a cached URI is not fetched a second time.
     */
    private final AtomicInteger audioRequests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        Services.reset();
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio", exchange -> {
            audioRequests.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        // Serves HTML with status 200, so the download succeeds at the HTTP level. This is used to
        // check that an HTML answer still ends in ERROR.
        server.createContext("/page", exchange -> {
            byte[] page = "<html></html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Collects every later broadcast with one of these actions, for Services.find() and
        // awaitBroadcast().
        received = Services.record("com.BelriTro.Nigeria.AudioCache.broadcast.DOWNLOADED",
                "com.BelriTro.Nigeria.AudioCache.broadcast.ALREADY_IN_CACHE",
                "com.BelriTro.Nigeria.AudioCache.broadcast.DELETED",
                "com.BelriTro.Nigeria.AudioCache.broadcast.SAVED",
                "com.BelriTro.Nigeria.AudioCache.broadcast.LOADED",
                "com.BelriTro.Nigeria.AudioCache.broadcast.ERROR",
                "com.BelriTro.Nigeria.AudioCache.broadcast.STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start(String action, String extra, String value) {
        Intent intent = new Intent(action);
        if (extra != null)
            intent.putExtra(extra, value);
        // Every command is sent with flags 0 and start id 1, and the return value is ignored.
        service.onStartCommand(intent, 0, 1);
    }

    private void awaitBroadcast(String action) throws Exception {
        Services.runUntil(() -> Services.find(received, action) != null);
    }

    /**
     * Downloads the named file from /audio, waits for DOWNLOADED and clears the record, so the
     * caller's next await cannot match this download's broadcasts.
     */
    private String downloaded(String name) throws Exception {
        String uri = base + "/audio/" + name;
        start("com.BelriTro.Nigeria.AudioCache.action.DOWNLOAD", "com.BelriTro.Nigeria.extra.FROM_URI", uri);
        awaitBroadcast("com.BelriTro.Nigeria.AudioCache.broadcast.DOWNLOADED");
        received.clear();
        return uri;
    }

    /** Writes the current map to the named cache file, then forgets the file's registration. */
    private void saveAs(String filename) throws Exception {
        start("com.BelriTro.Nigeria.AudioCache.action.SAVE_CACHE", "com.BelriTro.Nigeria.extra.FILENAME", filename);
        awaitBroadcast("com.BelriTro.Nigeria.AudioCache.broadcast.SAVED");
        AudioCacheService.registerCache(filename, null);
        received.clear();
    }

    @Test
    public void downloadFetchesIntoTheCacheAndAutoplays() throws Exception {
        String uri = base + "/audio/song.mp3";
        // The autoplay PendingIntent is a broadcast; the check below expects it to be the first
        // broadcast the app sent.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0,
                new Intent("com.BelriTro.Nigeria.test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent("com.BelriTro.Nigeria.AudioCache.action.DOWNLOAD");
        intent.putExtra("com.BelriTro.Nigeria.extra.FROM_URI", uri);
        intent.putExtra("com.BelriTro.Nigeria.extra.AUTOPLAY", true);
        intent.putExtra("com.BelriTro.Nigeria.extra.AUTOPLAY_INTENT", autoplay);
        service.onStartCommand(intent, 0, 1);
        awaitBroadcast("com.BelriTro.Nigeria.AudioCache.broadcast.DOWNLOADED");

        // The cached file sits directly in the service's cache directory and holds exactly the
        // served bytes.
        File file = new File(service.getFilePath(uri));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
        assertEquals("com.BelriTro.Nigeria.test.AUTOPLAY",
                shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Calling cache() on a URI that is already downloaded returns true and answers
        // ALREADY_IN_CACHE. A request count of 1 shows there was no second fetch.
        assertTrue(service.cache(uri));
        awaitBroadcast("com.BelriTro.Nigeria.AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(1, audioRequests.get());
    }

    @Test
    public void downloadRejectsHtmlAndAnEmptyUri() throws Exception {
        String uri = base + "/page";
        // download() returns true for a URI it accepts, before the outcome is known; the HTML
        // answer then ends in ERROR and the URI is not cached. An empty URI is refused at once
        // with false.
        assertTrue(service.download(uri, false, false, null));
        awaitBroadcast("com.BelriTro.Nigeria.AudioCache.broadcast.ERROR");
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
        assertFalse(service.isCached(uri));
        assertFalse(service.download("", false, false, null));
    }

    @Test
    public void aDownloadThatStartsNothingLeavesTheForeground() throws Exception {
        // After each step the service shows no foreground notification: for a URI already cached,
        // for an empty URI, and for a real download once it has finished.
        String uri = downloaded("again.mp3");
        start("com.BelriTro.Nigeria.AudioCache.action.DOWNLOAD", "com.BelriTro.Nigeria.extra.FROM_URI", uri);
        awaitBroadcast("com.BelriTro.Nigeria.AudioCache.broadcast.ALREADY_IN_CACHE");
        assertNull(shadowOf(service).getLastForegroundNotification());
        start("com.BelriTro.Nigeria.AudioCache.action.DOWNLOAD", "com.BelriTro.Nigeria.extra.FROM_URI", "");
        assertNull(shadowOf(service).getLastForegroundNotification());

        downloaded("later.mp3");
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = downloaded("gone.mp3");
        File file = new File(service.getFilePath(uri));
        start("com.BelriTro.Nigeria.AudioCache.action.DELETE", "com.BelriTro.Nigeria.extra.FROM_URI", uri);
        awaitBroadcast("com.BelriTro.Nigeria.AudioCache.broadcast.DELETED");
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // Deleting removes the file but keeps the URI tracked, with its status back at READY.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(uri).status);
    }

    @Test
    public void saveWritesTheCacheOnlyIfChangedWhenAsked() throws Exception {
        // setStatus adds a tracked entry, which the saved file then contains and which gives the
        // map a change to save.
        service.setStatus("http://example.invalid/a.mp3", CacheItem.CacheStatus.QUEUED);
        saveAs("saved.cache");
        assertTrue(app.getFileStreamPath("saved.cache").exists());
        assertTrue(AudioCacheLoader.read(app, "saved.cache").isTracked("http://example.invalid/a.mp3"));

        Intent onlyIfChanged = new Intent("com.BelriTro.Nigeria.AudioCache.action.SAVE_CACHE");
        onlyIfChanged.putExtra("com.BelriTro.Nigeria.extra.FILENAME", "saved.cache");
        onlyIfChanged.putExtra("com.BelriTro.Nigeria.extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(onlyIfChanged, 0, 1);
        // Nothing has changed since the save, so ONLY_IF_CHANGED starts no saver service.
        assertNull(shadowOf(app).getNextStartedService());

        // The pause lets the clock move on between the save and the next change.
        Thread.sleep(5);
        service.setStatus("http://example.invalid/b.mp3", CacheItem.CacheStatus.QUEUED);
        service.onStartCommand(onlyIfChanged, 0, 1);
        awaitBroadcast("com.BelriTro.Nigeria.AudioCache.broadcast.SAVED");
        assertTrue(AudioCacheLoader.read(app, "saved.cache").isTracked("http://example.invalid/b.mp3"));

        // A change made after the saver wrote the file, before its SAVED is handled, stays unsaved.
        Thread.sleep(5);
        service.setStatus("http://example.invalid/c.mp3", CacheItem.CacheStatus.QUEUED);
        service.onStartCommand(onlyIfChanged, 0, 1);
        // Robolectric records the started saver instead of running it, so the test runs
        // onHandleIntent itself. That lets the test make the next change after the file is written
        // but before the SAVED broadcast is handled.
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(5);
        service.setStatus("http://example.invalid/d.mp3", CacheItem.CacheStatus.QUEUED);
        // Clearing first makes the await match this save's SAVED and not the earlier one.
        received.clear();
        awaitBroadcast("com.BelriTro.Nigeria.AudioCache.broadcast.SAVED");
        service.onStartCommand(onlyIfChanged, 0, 1);
        // A saver is started again, so the change to d counts as unsaved.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchingToASavedFileLoadsItsItems() throws Exception {
        // setFlag(uri, true) makes isCached() true without any download.
        service.setFlag("http://example.invalid/kept.mp3", true);
        saveAs("switch.cache");
        // Switching to another file hides the first file's items.
        service.setCurrentFile("other.cache", false);
        assertFalse(service.isCached("http://example.invalid/kept.mp3"));

        service.setCurrentFile("switch.cache", false);
        // The items come back only after the LOAD_CACHE command's LOADED broadcast.
        start("com.BelriTro.Nigeria.AudioCache.action.LOAD_CACHE", "com.BelriTro.Nigeria.extra.FILENAME", "switch.cache");
        awaitBroadcast("com.BelriTro.Nigeria.AudioCache.broadcast.LOADED");
        assertTrue(service.isCached("http://example.invalid/kept.mp3"));
    }

    @Test
    public void loadingAMissingFileEndsInError() throws Exception {
        // Making a missing file current is enough to start a load. That load ends in ERROR and
        // never broadcasts LOADED.
        service.setCurrentFile("missing.cache", false);
        awaitBroadcast("com.BelriTro.Nigeria.AudioCache.broadcast.ERROR");
        assertNull(Services.find(received, "com.BelriTro.Nigeria.AudioCache.broadcast.LOADED"));
    }

    @Test
    public void mergeAndDeleteAdoptsAnotherFilesItems() throws Exception {
        service.setFlag("http://example.invalid/merged.mp3", true);
        saveAs("merge.cache");
        service.setCurrentFile("current.cache", false);
        service.setStatus("http://example.invalid/current.mp3", CacheItem.CacheStatus.READY);

        // The loader service is started through the app rather than by calling onStartCommand. The
        // wait ends once the merged file has been deleted from disk.
        Intent load = new Intent(app, AudioCacheLoader.class);
        load.putExtra("com.BelriTro.Nigeria.extra.FILENAME", "merge.cache");
        load.putExtra("com.BelriTro.Nigeria.extra.MERGE_AND_DELETE", true);
        app.startService(load);
        Services.runUntil(() -> !app.getFileStreamPath("merge.cache").exists());
        assertNotNull(Services.find(received, "com.BelriTro.Nigeria.AudioCache.broadcast.LOADED"));
        // The merged item is adopted, and the current file's own item stays tracked.
        assertTrue(service.isCached("http://example.invalid/merged.mp3"));
        assertTrue(service.isTracked("http://example.invalid/current.mp3"));
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedThere() throws Exception {
        service.setCurrentFile("first.cache", false);
        String uri = base + "/audio/elsewhere.mp3";
        // The download starts while first.cache is current and the switch comes right after. Its
        // result is still written to first.cache on disk, with the audio at first's file path, and
        // the new current map never tracks it.
        assertTrue(service.cache(uri));
        service.setCurrentFile("second.cache", false);
        awaitBroadcast("com.BelriTro.Nigeria.AudioCache.broadcast.DOWNLOADED");

        AudioCacheMap first = AudioCacheLoader.read(app, "first.cache");
        assertTrue(first.isCached(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(first.getFilePath(uri)).toPath()));
        assertFalse(service.isTracked(uri));
    }

    @Test
    public void boundCallsActOnTheCurrentMapAndBroadcastChanges() throws Exception {
        // The bound service is used through its CacheManager interface.
        CacheManager cache = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String uri = downloaded("first.mp3");
        assertEquals(new File(cache.getFilePath(uri)).getName(), cache.getFileName(uri));

        // setProgressStatus stores the progress and broadcasts STATUS_CHANGE, with the status name
        // as STATUS and the URI as FILE. setProgress then changes only the progress.
        cache.setProgressStatus(uri, 40, CacheItem.CacheStatus.DOWNLOADING);
        awaitBroadcast("com.BelriTro.Nigeria.AudioCache.broadcast.STATUS_CHANGE");
        Intent change = Services.find(received, "com.BelriTro.Nigeria.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra("com.BelriTro.Nigeria.extra.STATUS"));
        assertEquals(uri, change.getStringExtra("com.BelriTro.Nigeria.extra.FILE"));
        assertEquals(40, cache.getItem(uri).progress);
        cache.setProgress(uri, 60);
        assertEquals(60, cache.getItem(uri).progress);
        // Clearing the flag makes the URI read as not cached. Setting it again restores it before
        // the capacity check.
        cache.setFlag(uri, false);
        assertFalse(cache.isCached(uri));
        cache.setFlag(uri, true);

        // Past the capacity the least recently used item, the downloaded one, is dropped.
        File file = new File(cache.getFilePath(uri));
        // The loop adds exactly defaultCapacity() new URIs, so together with the downloaded item
        // the map would hold one more than that capacity.
        for (int i = 0; i < AudioCacheService.defaultCapacity(); i++)
            cache.setStatus("http://example.invalid/" + i, CacheItem.CacheStatus.READY);
        awaitBroadcast("com.BelriTro.Nigeria.AudioCache.broadcast.DELETED");
        assertFalse(file.exists());
        assertFalse(cache.isTracked(uri));
    }
}
