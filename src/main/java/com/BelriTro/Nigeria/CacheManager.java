package com.BelriTro.Nigeria;

import android.app.PendingIntent;

/**
 * The cache calls that a bound client can make on the audio cache service.
 */
public interface CacheManager {
    boolean cache(String uri);

    boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean delete(String uri);

    String getCacheDirectory();

    CacheItem getItem(String uri);

    boolean isTracked(String uri);

    boolean isCached(String uri);

    void setFlag(String uri, boolean value);

    void setProgress(String uri, int progress);

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setProgressStatus(String uri, int progress, CacheItem.CacheStatus status);

    String getFilePath(String uri);

    String getFileName(String uri);
}
