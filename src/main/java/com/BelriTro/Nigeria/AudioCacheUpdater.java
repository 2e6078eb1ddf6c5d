package com.BelriTro.Nigeria;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an audio cache file other than the current one: marks the key
 * downloaded at its path in that file's map and saves the file. Broadcasts SAVED or ERROR with
 * all the request's extras. It runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.cacheNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.BelriTro.Nigeria.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String filename = intent.getStringExtra("com.BelriTro.Nigeria.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.BelriTro.Nigeria.extra.KEY");
        final String path = intent.getStringExtra("com.BelriTro.Nigeria.extra.PATH");
        String result = "com.BelriTro.Nigeria.AudioCacheUpdater.broadcast.ERROR";
        try {
            // The registered map if there is one, else the file's, else a new map.
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                }
                catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            AudioCacheSaver.write(this, filename, map);
            result = "com.BelriTro.Nigeria.AudioCacheUpdater.broadcast.SAVED";
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory("android.intent.category.DEFAULT");
        if (intent.getExtras() != null)
            broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
