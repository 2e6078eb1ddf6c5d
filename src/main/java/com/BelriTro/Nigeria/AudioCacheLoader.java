package com.BelriTro.Nigeria;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache file from the app's files folder into a new map and registers it under
 * the file's name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name, and hands on
 * the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    /**
     * Reads the named cache file into a new map.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try (InputStream in = context.openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra("com.BelriTro.Nigeria.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "com.BelriTro.Nigeria.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException e) {
            result = "com.BelriTro.Nigeria.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException e) {
            result = "com.BelriTro.Nigeria.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.BelriTro.Nigeria.extra.FILENAME", filename);
        broadcast.putExtra("com.BelriTro.Nigeria.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.BelriTro.Nigeria.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
