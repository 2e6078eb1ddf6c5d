package com.BelriTro.Nigeria;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
final class FileDeleter {
    interface DeleteResultListener {
        void onResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    FileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    void execute(final String path) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean deleted = path != null && new File(path).delete();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onResult(deleted);
                    }
                });
            }
        }, "FileDeleter").start();
    }
}
