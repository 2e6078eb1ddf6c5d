package com.BelriTro.Nigeria;

/**
 * One URI tracked by an audio cache map: where its file is, whether it is downloaded, and how
 * far its download has come.
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String filePath = "";
    boolean downloaded;
    int progress;
    CacheStatus status = CacheStatus.READY;

    /**
     * An untracked item: no file, not downloaded, READY.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
