/*
 * Runs queued file downloads on the IntentService worker thread and reports each stage through
 * local broadcasts. onHandleIntent reads the source URI, target path and options from the intent.
 * downloadFile then resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * Downloader with a ProgressListener, and the outcome becomes a DOWNLOADED or ERROR broadcast.
 * Cancel intents are acted on in onStartCommand on the main thread, which sets the volatile
 * cancelled flags that the worker thread reads. Each broadcast first copies the extras of the
 * request intent, so receivers can tell which request it belongs to.
 */
package com.caldedex.lagutimur;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set for each request by onHandleIntent and read by onStartCommand on another thread to
     * decide whether a cancel targets the running download.
     */
    private volatile String currentUri;
    /**
     * Request timestamp from the TIMESTAMP extra, 0 when absent; compared with a cancel's
     * timestamp so that a cancel sent before this request started is ignored.
     */
    private volatile long timestamp;
    /**
     * Listener of the latest download, kept so the cancel paths can set its own flag, which its
     * progress callbacks return to Downloader.
     */
    ProgressListener progressListener;
    /**
     * Once set by a cancel or by onDestroy, this class never clears it.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still go through super.onStartCommand and are queued here, so they must
        // end without starting a download.
        if ("com.caldedex.lagutimur.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return; // handled in onStartCommand
        }
        currentUri = intent.getStringExtra("com.caldedex.lagutimur.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.caldedex.lagutimur.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.caldedex.lagutimur.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.caldedex.lagutimur.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.caldedex.lagutimur.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so a missing extra replaces an existing file.
        boolean overwrite = intent.getBooleanExtra("com.caldedex.lagutimur.extra.OVERWRITE", true);
        // Both extras are required; the error broadcast carries a null URI when FROM_URI is
        // missing.
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // Null comes back after an IOException, which has already broadcast an error.
        File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the success case so that a download stopped by a cancel is reported as
        // CANCELLED rather than DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
            return;
        }

        // Null means an error was already broadcast, so nothing more is sent.
        if (file != null) {
            broadcastDownloaded(currentUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread, which is
        // why cancel is handled here instead of waiting in the queue behind the download.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.caldedex.lagutimur.FileDownloader.action.CANCEL")) {
                    String uri = intent.getStringExtra("com.caldedex.lagutimur.extra.FROM_URI");
                    final long canceledAt = intent.getLongExtra("com.caldedex.lagutimur.extra.TIMESTAMP", 0);
                    /*
                     * If the cancel timestamp is before the current download's timestamp, ignore it.
                     * If either is 0, always use it.
                     * If cancel uri is null, assume they wanted it to cancel no matter what.
                     */
                    boolean match = (canceledAt == 0 || timestamp == 0 || canceledAt >= timestamp);
                    // A null URI cancels unconditionally; otherwise the URI must be non-empty,
                    // equal the current download and pass the timestamp test. Example: with a
                    // current timestamp of 100, a cancel timestamp of 90 gives match false and
                    // nothing happens, while 0 or 150 gives match true.
                    if (uri == null || uri.length() > 0 && uri.equals(currentUri) && match) {
                        cancelled = true;
                        ProgressListener l = progressListener;
                        if (l != null) {
                            l.cancelled = true;
                        }
                        broadcastCancelled(currentUri, intent);
                        // stopSelf asks the service to stop; onDestroy then sets the same flags
                        // again.
                        stopSelf();
                    }
                }
            }
        }
        // The intent is still handed to the superclass, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the target file, or the existing file untouched when overwrite is false; returns
     * null on an IOException or when either argument is null.
     */
    private File downloadFile(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {
        if (from != null && to != null) {
            File path = new File(to);
            // A directory target gets a file name guessed from the source URI, e.g. a URI ending
            // in a file name is saved under that name inside the directory.
            if (path.isDirectory()) {
                String filename = URLUtil.guessFileName(from, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                path = new File(path, filename);
            }

            // An existing file is returned without any download or DOWNLOADING broadcast, and the
            // caller then reports it as DOWNLOADED.
            if (!overwrite && path.exists()) {
                return path;
            }

            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however many times acquire ran.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        ex.printStackTrace();
                    }
                }
                final String abs = path.getAbsolutePath();
                broadcastDownloading(from, abs, originalIntent);
                // The listener gets a copy of the request intent so that its progress broadcasts
                // carry the same extras.
                progressListener = new ProgressListener(from, new Intent(originalIntent));
                Downloader.download(from, path, acceptHeader, unacceptableMimeTypes, progressListener);
                return path;
            } catch (IOException ioex) {
                ioex.printStackTrace();
                // The exception message becomes the ERROR_MESSAGE extra; control then falls
                // through to return null.
                broadcastError(from, ioex.getMessage(), originalIntent);
            } finally {
                // Make sure we don't hold onto the wifi lock once we're done.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * Request extras are copied first so that the FROM_URI and TO_PATH values put afterwards
     * replace the request's own values.
     */
    private void broadcastDownloading(String from, String to, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.lagutimur.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.caldedex.lagutimur.extra.FROM_URI", from);
        intent.putExtra("com.caldedex.lagutimur.extra.TO_PATH", to);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String from, String to, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.lagutimur.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.caldedex.lagutimur.extra.FROM_URI", from);
        intent.putExtra("com.caldedex.lagutimur.extra.TO_PATH", to);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String from, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.lagutimur.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.caldedex.lagutimur.extra.FROM_URI", from);
        intent.putExtra("com.caldedex.lagutimur.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastCancelled(final String from, final Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.caldedex.lagutimur.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.caldedex.lagutimur.extra.FROM_URI", from);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Bridges Downloader callbacks to PROGRESS broadcasts and carries a per-download cancel flag
     * set by the service.
     */
    final class ProgressListener implements Downloader.DownloadListener {
        private long totalBytes;
        volatile boolean cancelled;
        private String url;
        private Intent intent;

        ProgressListener(final String sourceUri, final Intent sourceIntent) {
            url = sourceUri;
            intent = sourceIntent;
        }

        @Override
        public final void setTotalBytes(final long value) {
            totalBytes = value;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total size, never below 2097152. Example: a total of 100000000
            // gives 5000000; a total of 10000000 gives 500000, so 2097152 is used; a total still
            // at 0 also yields 2097152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(final long progressBytes)
        {
            if (!cancelled) {
                broadcastProgress(url, progressBytes, totalBytes, intent);
            }
            // No progress broadcast is sent once cancelled, and the return value reports the flag
            // back to Downloader.
            return cancelled;
        }
    }

    private void broadcastProgress(String from, long progress, long total, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.lagutimur.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.caldedex.lagutimur.extra.FROM_URI", from);
        intent.putExtra("com.caldedex.lagutimur.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.caldedex.lagutimur.extra.TOTAL_BYTES", total);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method relies on this being set; onCreate runs before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the current download so that its next progress callback returns true.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }
}
