/*
 * Requests arrive in onStartCommand on the main thread and are queued under the queue lock. A
 * single worker thread, created only when none exists, polls them in order and runs download for
 * each until the queue is empty, then clears worker and stops the service. Cancellation crosses
 * threads through the volatile cancelled flag and connection field: stopCurrent sets the flag and
 * disconnects, and the worker checks the flag between reads and after copying. download closes
 * each request with a final broadcast built by answer.
 */
package com.elnonex.monkey.androapp2020;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on its own worker thread, asking
 * with ACCEPT_HEADER and refusing an answer whose type is among UNACCEPTABLE_MIME_TYPES. Local
 * broadcasts carrying the request's extras tell DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). The data goes to a ".part"
 * file that takes the TO_PATH name only when complete. CANCEL stops the running or a queued
 * download of FROM_URI. The service stops itself when no request is left.
 */
public class FileDownloader extends Service {
    /**
     * Because reported starts at 0, the first chunk always sends PROGRESS; after that, at most one
     * is sent per interval.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private final LinkedList<Intent> queue = new LinkedList<>();
    /** The request being downloaded; guarded by queue, like worker and lastStartId. */
    private Intent current;
    private Thread worker;
    private int lastStartId;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (queue) {
            lastStartId = startId;
            // The intent is read without a null check, which START_NOT_STICKY allows since the
            // system does not restart the service with a null intent.
            if ("com.elnonex.monkey.androapp2020.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                cancel(intent);
                // With no worker there is no running download, so nothing else will call stopSelf
                // for this start; stopSelf(startId) only stops the service if no newer start has
                // arrived.
                if (worker == null) {
                    stopSelf(startId);
                }
            } else {
                queue.add(intent);
                // work clears worker under this same lock once the queue is empty, so a request
                // added before then is taken by the running worker rather than starting a second
                // one.
                if (worker == null) {
                    worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            work();
                        }
                    }, "FileDownloader");
                    worker.start();
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (queue) {
            // Queued requests are dropped without any broadcast; only the running one is stopped
            // and reports CANCELLED.
            queue.clear();
            if (current != null) {
                stopCurrent();
            }
        }
        super.onDestroy();
    }

    /**
     * A running download ends with CANCELLED from the worker; a queued one, or none, is answered
     * here, with the queued request's extras when there is one.
     */
    private void cancel(Intent request) {
        String uri = uriOf(request);
        // Requests are matched by FROM_URI; a missing URI reads as "", so two requests without one
        // match each other.
        if (current != null && uri.equals(uriOf(current))) {
            stopCurrent();
            return;
        }
        for (Iterator<Intent> it = queue.iterator(); it.hasNext(); ) {
            Intent queued = it.next();
            if (uri.equals(uriOf(queued))) {
                it.remove();
                request = queued;
                break;
            }
        }
        // The answer carries the removed queued request's extras, or the CANCEL intent's own
        // extras when nothing matched.
        broadcaster.sendBroadcast(answer("CANCELLED", request));
    }

    private void stopCurrent() {
        cancelled = true;
        HttpURLConnection running = connection;
        if (running != null) {
            running.disconnect();
        }
    }

    private void work() {
        while (true) {
            Intent request;
            synchronized (queue) {
                request = queue.poll();
                current = request;
                // The flag is reset under the lock together with current, so a cancel aimed at the
                // previous download cannot stop the next one.
                cancelled = false;
                if (request == null) {
                    worker = null;
                    // lastStartId is written under the same lock, so this stops the service only
                    // if no command arrived after the latest one recorded.
                    stopSelf(lastStartId);
                    return;
                }
            }
            download(request);
        }
    }

    private void download(Intent request) {
        File target = new File(request.getStringExtra("com.elnonex.monkey.androapp2020.extra.TO_PATH"));
        File part = new File(target.getPath() + ".part");
        broadcaster.sendBroadcast(answer("DOWNLOADING", request));

        String error = null;
        boolean done = false;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(uriOf(request)).openConnection();
            // Published before the blocking getResponseCode so that stopCurrent can disconnect a
            // request that is still waiting for its answer.
            connection = conn;
            String accept = request.getStringExtra("com.elnonex.monkey.androapp2020.extra.ACCEPT_HEADER");
            if (accept != null) {
                conn.setRequestProperty("Accept", accept);
            }
            int code = conn.getResponseCode();
            String type = conn.getContentType();
            if (code != HttpURLConnection.HTTP_OK) {
                error = getString(R.string.download_error_http, code);
            } else if (isUnacceptable(type, request.getStringArrayListExtra(
                    "com.elnonex.monkey.androapp2020.extra.UNACCEPTABLE_MIME_TYPES"))) {
                error = getString(R.string.download_error_type, type);
            } else {
                // getContentLength is -1 when the server sends no length, so TOTAL_BYTES can be
                // -1.
                copy(conn.getInputStream(), part, request, conn.getContentLength());
                // A cancel ends copy early with a partial file, which must not be renamed; it
                // falls through to the delete and CANCELLED below.
                if (!cancelled) {
                    // A failed rename is turned into an IOException so that it reports ERROR with
                    // the target path.
                    if (!part.renameTo(target)) {
                        throw new IOException(target.getPath());
                    }
                    done = true;
                }
            }
        } catch (IOException e) {
            error = getString(R.string.download_error, e.toString());
        } catch (RuntimeException e) {
            // The JDK's connection can throw this when stopCurrent() disconnects it mid-request.
            if (!cancelled) {
                throw e;
            }
        } finally {
            connection = null;
            if (conn != null) {
                conn.disconnect();
            }
        }

        if (done) {
            broadcaster.sendBroadcast(answer("DOWNLOADED", request));
        } else {
            // Whatever part was written is removed, so only a complete download ever appears at
            // TO_PATH.
            part.delete();
            if (cancelled) {
                broadcaster.sendBroadcast(answer("CANCELLED", request));
            } else {
                broadcaster.sendBroadcast(answer("ERROR", request)
                        .putExtra("com.elnonex.monkey.androapp2020.extra.ERROR_MESSAGE", error));
            }
        }
    }

    private void copy(InputStream in, File part, Intent request, long total) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[16384];
            long read = 0;
            long reported = 0;
            // cancelled is checked before each read; a disconnect from stopCurrent can also end a
            // blocked read by throwing.
            for (int n; !cancelled && (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                read += n;
                long now = System.currentTimeMillis();
                // Example: with reads at 1000, 1300 and 1600 ms, the first sends PROGRESS, the
                // second is skipped (300 ms), and the third sends (600 ms).
                if (now - reported >= PROGRESS_INTERVAL_MILLIS) {
                    reported = now;
                    broadcaster.sendBroadcast(answer("PROGRESS", request)
                            .putExtra("com.elnonex.monkey.androapp2020.extra.PROGRESS_BYTES", read)
                            .putExtra("com.elnonex.monkey.androapp2020.extra.TOTAL_BYTES", total));
                }
            }
        }
    }

    /**
     * Compares the answer's media type, without its parameters, ignoring case.
     */
    private static boolean isUnacceptable(String contentType, List<String> unacceptable) {
        if (contentType == null || unacceptable == null) {
            return false;
        }
        // For example, "audio/mpeg; charset=UTF-8" is compared as "audio/mpeg".
        String type = contentType.split(";")[0].trim();
        for (String refused : unacceptable) {
            if (type.equalsIgnoreCase(refused)) {
                return true;
            }
        }
        return false;
    }

    private static String uriOf(Intent intent) {
        String uri = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.FROM_URI");
        return (uri != null) ? uri : "";
    }

    private Intent answer(String what, Intent request) {
        Intent intent = new Intent("com.elnonex.monkey.androapp2020.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers tell which download, by FROM_URI or TO_PATH,
        // the broadcast is about.
        intent.putExtras(request);
        return intent;
    }
}
