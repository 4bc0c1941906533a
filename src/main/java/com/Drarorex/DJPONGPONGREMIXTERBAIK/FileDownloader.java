/*
 * Runs as a started service that queues each request on one background thread and tracks it by its
 * source URI until it ends. onStartCommand, on the main thread, adds a Download to the map and
 * raises activeCount. Each Download, when it ends, removes itself from the map and posts the
 * decrement back to the main thread, so activeCount is only touched there and the service stops
 * itself at zero. Cancelling sets a volatile flag that the copy loop checks before each read, and
 * bytes reach the target path only through a rename of a finished .part file.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts carrying the request's extras.
 * A response whose content type is listed in UNACCEPTABLE_MIME_TYPES is refused. The action
 * CANCEL stops a queued or running download of FROM_URI started before its TIMESTAMP.
 */
public class FileDownloader extends Service
{
    static final String PREFIX = "com.Drarorex.DJPONGPONGREMIXTERBAIK.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    static final String EXTRA = PREFIX + "extra.";

    /**
     * Keyed by FROM_URI, so a second request for a URI still queued or running is ignored;
     * concurrent because the worker thread removes entries while the main thread reads them.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;
    /**
     * Read and written only on the main thread: raised in onStartCommand, lowered by the runnable
     * that run posts.
     */
    private int activeCount;

    private class Download implements Runnable
    {
        final Intent request;
        final String fromUri;
        final long timestamp;
        /**
         * Set on the main thread by a CANCEL request or onDestroy; volatile so the worker thread
         * sees it in its read loop.
         */
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            this.fromUri = request.getStringExtra(EXTRA + "FROM_URI");
            this.timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        }

        @Override
        public void run() {
            try {
                download();
            } finally {
                // Runs however download() ends, uncaught exceptions included, so the URI is freed
                // for a new request and the count drops.
                downloads.remove(fromUri);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The service stops when the last pending download ends; a request that
                        // arrived meanwhile keeps the count above zero.
                        if (--activeCount <= 0) {
                            stopSelf();
                        }
                    }
                });
            }
        }

        private void download() {
            String toPath = request.getStringExtra(EXTRA + "TO_PATH");
            // A download cancelled while still queued never opens a connection.
            if (cancelled) {
                send("CANCELLED", null);
                return;
            }
            send("DOWNLOADING", null);
            File target = new File(toPath);
            // An existing file counts as done unless OVERWRITE is set, and no request is made.
            if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                send("DOWNLOADED", null);
                return;
            }
            // Data is written beside the target so a partly read download never sits at TO_PATH.
            File part = new File(toPath + ".part");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    send("ERROR", "HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null) {
                    // Parameters are cut off before comparing, so "audio/mpeg; charset=x" is
                    // matched as audio/mpeg, ignoring case.
                    String mime = type.split(";")[0].trim();
                    for (String bad : refused) {
                        if (bad.equalsIgnoreCase(mime)) {
                            send("ERROR", "Unacceptable content type " + mime);
                            return;
                        }
                    }
                }
                // -1 when the server sends no length; it is passed on as TOTAL_BYTES unchanged.
                long total = connection.getContentLength();
                long done = 0;
                long lastReport = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    int n;
                    // The flag is checked before each read, so a cancel takes effect after at most
                    // one more buffer, once a blocked read returns.
                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Reports about every 64 KiB instead of per buffer: with 16384-byte reads,
                        // after 65536, 131072 bytes and so on.
                        if (done - lastReport >= 65536) {
                            lastReport = done;
                            sendProgress(done, total);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (cancelled) {
                    part.delete();
                    send("CANCELLED", null);
                    return;
                }
                // A last report carries the full count, which need not be a multiple of 64 KiB.
                sendProgress(done, total);
                // The old target is removed before the rename; a failed rename becomes an
                // IOException so the catch below deletes the part file and reports ERROR.
                target.delete();
                if (!part.renameTo(target)) {
                    throw new IOException("Unable to write " + toPath);
                }
                send("DOWNLOADED", null);
            } catch (IOException | RuntimeException e) {
                part.delete();
                // A null message becomes the text "null", so ERROR always carries ERROR_MESSAGE.
                send("ERROR", String.valueOf(e.getMessage()));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void sendProgress(long done, long total) {
            Intent intent = broadcast("PROGRESS");
            intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
            intent.putExtra(EXTRA + "TOTAL_BYTES", total);
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }

        private void send(String event, String errorMessage) {
            Intent intent = broadcast(event);
            if (errorMessage != null) {
                intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
            }
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }

        private Intent broadcast(String event) {
            Intent intent = new Intent(BROADCAST + event);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Copying the request's extras lets receivers match each broadcast to its request by
            // FROM_URI, TO_PATH and the other keys they sent.
            intent.putExtras(request);
            return intent;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        // A start without a URI does nothing, and stops the service only when no download is
        // pending.
        if (uri == null || uri.length() == 0) {
            if (activeCount <= 0) {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }
        Download running = downloads.get(uri);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Without TIMESTAMP the cancel covers any download of that URI; a download whose own
            // timestamp is later than the cancel's is kept and nothing is broadcast.
            long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE);
            if (running != null && running.timestamp <= timestamp) {
                running.cancelled = true;
            } else if (running == null) {
                // Nothing of that URI is here (any more): report it cancelled so its state is reset.
                Intent cancelled = new Intent(BROADCAST + "CANCELLED");
                cancelled.addCategory(Intent.CATEGORY_DEFAULT);
                cancelled.putExtras(intent);
                LocalBroadcastManager.getInstance(this).sendBroadcast(cancelled);
            }
        } else if (running == null) {
            Download download = new Download(intent);
            downloads.put(uri, download);
            activeCount++;
            executor.execute(download);
        }
        // A cancel or a duplicate adds no download, so with none pending the service stops here.
        if (activeCount <= 0) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // After shutdown the worker still runs the queued tasks, which see the flag and report
        // CANCELLED instead of downloading.
        for (Download download : downloads.values()) {
            download.cancelled = true;
        }
        executor.shutdown();
        super.onDestroy();
    }
}
