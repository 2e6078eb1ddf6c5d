package com.BelriTro.Nigeria;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one URI over HTTP(S) to a file for each request, on the service's worker thread.
 * Reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry
 * the request's extras.
 */
public class FileDownloader extends IntentService {
    /**
     * Set when the service is destroyed, which cuts a running download short.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String fromUri = intent.getStringExtra("com.BelriTro.Nigeria.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.BelriTro.Nigeria.extra.TO_PATH");
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(intent, "Missing URI or path");
            return;
        }
        final File file = new File(toPath);
        if (file.exists() && !intent.getBooleanExtra("com.BelriTro.Nigeria.extra.OVERWRITE", false)) {
            broadcastError(intent, "File exists: " + toPath);
            return;
        }
        broadcast(new Intent("com.BelriTro.Nigeria.FileDownloader.broadcast.DOWNLOADING"), intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.BelriTro.Nigeria.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + responseCode + " for " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.BelriTro.Nigeria.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, "Unacceptable content type " + mimeType + " for " + fromUri);
                return;
            }
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (destroyed) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    Intent progress = new Intent("com.BelriTro.Nigeria.FileDownloader.broadcast.PROGRESS");
                    progress.putExtra("com.BelriTro.Nigeria.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.BelriTro.Nigeria.extra.TOTAL_BYTES", totalBytes);
                    broadcast(progress, intent);
                }
            }
            if (cancelled) {
                file.delete();
                broadcast(new Intent("com.BelriTro.Nigeria.FileDownloader.broadcast.CANCELLED"), intent);
            }
            else {
                broadcast(new Intent("com.BelriTro.Nigeria.FileDownloader.broadcast.DOWNLOADED"), intent);
            }
        }
        catch (IOException | ClassCastException e) {
            file.delete();
            broadcastError(intent, e.toString());
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcastError(Intent request, String message) {
        Intent error = new Intent("com.BelriTro.Nigeria.FileDownloader.broadcast.ERROR");
        error.putExtra("com.BelriTro.Nigeria.extra.ERROR_MESSAGE", message);
        broadcast(error, request);
    }

    /**
     * Sends the broadcast with the request's extras added, in category DEFAULT.
     */
    private void broadcast(Intent broadcast, Intent request) {
        broadcast.addCategory("android.intent.category.DEFAULT");
        if (request.getExtras() != null)
            broadcast.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
