package com.BelriTro.Nigeria;

/**
 * Delete listener for a merged cache file; its result is ignored in both outcomes.
 */
final class AudioCacheDeleteListener implements FileDeleter.DeleteResultListener {
    final AudioCacheService service;
    final String path;

    AudioCacheDeleteListener(AudioCacheService service, String path) {
        super();
        this.service = service;
        this.path = path;
    }
    @Override
    public void onResult(boolean status) {
        // Nothing to do once the merged cache file is deleted.
    }
}
