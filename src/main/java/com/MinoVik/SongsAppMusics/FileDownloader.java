/*
 * Runs queued download requests on the IntentService worker thread and reports each stage by local
 * broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED, each carrying the
 * caller's extras plus the source URI. onHandleIntent reads the request extras and calls
 * downloadFile, which resolves the target path, holds a Wi-Fi lock and hands the transfer to
 * HttpDownloader with a ProgressListener. Cancel requests arrive through onStartCommand on the
 * main thread and stop the running transfer through shared volatile fields and the listener's
 * stopped flag. onCreate must run first, since every broadcast uses the manager it sets.
 */
package com.MinoVik.SongsAppMusics;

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

/**
 * An {@link IntentService} subclass for handling asynchronous download requests.
 */
public class FileDownloader extends IntentService {
    /**
     * URI of the download in progress, written on the worker thread and read by onStartCommand to
     * decide whether a cancel applies to it.
     */
    private volatile String fromUri;
    /**
     * Set by a matching cancel or by onDestroy and not reset anywhere here, so it stays true for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Timestamp of the current request, compared in onStartCommand against the timestamp carried
     * by a cancel.
     */
    private volatile long timestamp;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Listener of the latest transfer, replaced on each download so a cancel reaches the one now
     * running.
     */
    volatile ProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, the existing file when overwrite is false, or null when an
     * argument is null or the transfer throws IOException; that exception becomes an ERROR
     * broadcast here, so callers only need the null check.
     */
    private File downloadFile(String uri, String targetName, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent callerIntent) {
        if (uri == null || targetName == null) {
            return null;
        }
        File file = new File(targetName);
        File directory = null;
        // A directory target takes its file name from the URI, e.g. target /music with a URI
        // ending in /song.mp3 becomes /music/song.mp3.
        if (file.isDirectory()) {
            directory = file;
            String fileName = URLUtil.guessFileName(uri, null, null);
            if(fileName == null){
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(directory, fileName);
        }
        // Returning early here still leads onHandleIntent to send DOWNLOADED for the file already
        // on disk.
        if (!overwrite && file.exists()) {
            return file;
        }
        final WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (lock != null) {
                // Without reference counting, one release frees the lock however many times it was
                // acquired.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }
            try {
                String absolutePath = file.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.MinoVik.SongsAppMusics.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if(callerIntent != null) {
                    broadcastIntent.putExtras(callerIntent.getExtras());
                }
                broadcastIntent.putExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI", uri);
                broadcastIntent.putExtra("com.MinoVik.SongsAppMusics.extra.TO_PATH", absolutePath);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                // A new listener per download keeps a stopped flag from an earlier transfer from
                // carrying over.
                listener = new ProgressListener(uri, new Intent(callerIntent));
                HttpDownloader.download(uri, file, acceptHeader, unacceptableMimeTypes, listener);
                return file;
            } catch (IOException ioex) {
                ioex.printStackTrace();
                sendErrorBroadcast(uri, ioex.getMessage(), callerIntent);
                return null;
            }
        } finally {
            // Runs on every exit path, including runtime exceptions from HttpDownloader, so the
            // lock is not left held.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }

    /**
     * Relays HttpDownloader progress as PROGRESS broadcasts and carries the stop request back;
     * stopped is volatile because the main thread sets it while the worker thread reads it.
     */
    private final class ProgressListener implements HttpDownloader.ProgressCallback {
        private long totalBytes;
        private String sourceUri;
        private Intent originalIntent;
        volatile boolean stopped;

        ProgressListener(String sourceUri, Intent originalIntent) {
            this.sourceUri = sourceUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // Report progress every 5% of the total, but at least every 2 MB
        @Override
        public final int getProgressInterval() {
            // E.g. a 100 MB total gives 5 MB steps, while 10 MB gives 512 KB, which is raised to
            // the 2 MB floor; an unknown total of 0 also yields 2 MB.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final boolean onProgress(long progress) {
            // Once stopped, no more progress is broadcast and true is returned to HttpDownloader.
            if (!stopped) {
                sendProgressBroadcast(sourceUri, progress, totalBytes, originalIntent);
            }
            return stopped;
        }
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MinoVik.SongsAppMusics.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Caller extras are copied first, so the URI put after them wins over any caller extra
        // with the same key.
        if(originalIntent != null && originalIntent.getExtras() != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MinoVik.SongsAppMusics.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null && originalIntent.getExtras() != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI", fromUri);
        // The message is the IOException text or the invalid-parameters string from
        // onHandleIntent.
        broadcastIntent.putExtra("com.MinoVik.SongsAppMusics.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Both counts are sent so receivers can compute a fraction, e.g. 5 MB of 100 MB is 5%.
     */
    private void sendProgressBroadcast(String fromUri, long progress, long totalBytes, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MinoVik.SongsAppMusics.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.MinoVik.SongsAppMusics.extra.PROGRESS_BYTES", progress);
        broadcastIntent.putExtra("com.MinoVik.SongsAppMusics.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast helper depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a transfer still running when the service is torn down, so onHandleIntent reports
        // it as cancelled.
        cancelled = true;
        if (listener != null)
            listener.stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was acted on in onStartCommand; its queued copy is no download.
        if ("com.MinoVik.SongsAppMusics.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI");
        // A missing timestamp reads as 0, which onStartCommand treats as matching any cancel.
        timestamp = intent.getLongExtra("com.MinoVik.SongsAppMusics.extra.TIMESTAMP", 0);
        String targetName = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.MinoVik.SongsAppMusics.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so a request without the flag downloads again even when the
        // file exists.
        boolean overwrite = intent.getBooleanExtra("com.MinoVik.SongsAppMusics.extra.OVERWRITE", true);

        // downloadFile would also return null here, but checking first lets the failure go out as
        // an ERROR broadcast.
        if (fromUri == null || targetName == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File tempFile = downloadFile(fromUri, targetName, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before success, so a transfer stopped midway reports CANCELLED rather than
        // DOWNLOADED even when downloadFile returned a file.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
            return;
        }

        // Null here means downloadFile already broadcast the error, so nothing more is sent.
        if (tempFile != null) {
            sendDownloadedBroadcast(fromUri, tempFile.getAbsolutePath(), intent);
        }
    }

    private void sendDownloadedBroadcast(String fromUri, String absolutePath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MinoVik.SongsAppMusics.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.MinoVik.SongsAppMusics.extra.TO_PATH", absolutePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.MinoVik.SongsAppMusics.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.MinoVik.SongsAppMusics.extra.TIMESTAMP", 0);
                // A cancel request older than the current download does not apply to it
                boolean current = timestamp == 0 || this.timestamp == 0 || !(timestamp < this.timestamp);
                // A null URI cancels whatever is running, an empty URI cancels nothing, and
                // otherwise the URI must match; e.g. with the current download stamped 1000, a
                // cancel stamped 900 is ignored and one stamped 1000 or 1200 applies.
                if(uri == null || (uri.length() > 0 && uri.equals(fromUri) && current)){
                    cancelled = true;
                    if (listener != null)
                        listener.stopped = true;
                    sendCancelledBroadcast(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is still queued for onHandleIntent, which discards the
        // cancel copy.
        return super.onStartCommand(intent, flags, startId);
    }
}
