package com.BelriTro.Nigeria;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache map registered under a file name to that file in the app's files
 * folder, and broadcasts SAVED or ERROR with the file name. It runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The notification that the cache file services show while they run, on the "audio_cache"
     * channel that AudioCacheService creates.
     */
    static Notification cacheNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the map to the named cache file, in the format that AudioCacheLoader.read() reads.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_notification, cacheNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra("com.BelriTro.Nigeria.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "com.BelriTro.Nigeria.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "com.BelriTro.Nigeria.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.BelriTro.Nigeria.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
