/*
 * Takes download and cancel requests by address and queues each distinct address once. Downloads
 * run one after another on a static single-thread executor. The static queued and cancelled sets
 * are shared between onStartCommand on the main thread and the worker, which is why they are
 * concurrent. A download reports DOWNLOADING, PROGRESS after each block, then DOWNLOADED,
 * CANCELLED or ERROR. Each start id is stopped once its work ends.
 */
package os.useful.jrock.nou;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, and reports through local
 * broadcasts that carry the extras of the intent it got.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "os.useful.jrock.nou.extra.";
    private static final String BROADCAST = "os.useful.jrock.nou.FileDownloader.broadcast.";

    // one download at a time, across instances of the service
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    // endereços na fila ou baixando, e os que foram cancelados
    private static final Set<String> queued =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<String> cancelled =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("os.useful.jrock.nou.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // a download em curso para no próximo bloco; uma na fila é descartada na vez dela
            if (queued.contains(uri))
                cancelled.add(uri);
            stopSelf(startId);
        } else if (queued.add(uri)) {
            executor.execute(() -> {
                download(intent, uri);
                // Both sets are cleared after the run, so a cancel aimed at this run never affects
                // a later request for the same address.
                queued.remove(uri);
                cancelled.remove(uri);
                // stopSelf(startId) stops the service only if no later start has arrived, so
                // pending requests keep it running.
                stopSelf(startId);
            });
        }
        return START_NOT_STICKY;
    }

    private void download(Intent intent, String uri) {
        if (cancelled.contains(uri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE, an existing file counts as already downloaded and no request is made.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Example: 206 / 100 is 2 and passes; 304 or 404 fail.
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // String.valueOf turns a missing content type into "null" instead of failing, and
            // "audio/mpeg; charset=x" is compared as "audio/mpeg".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            if (unacceptable != null && unacceptable.contains(type))
                throw new IOException("Unacceptable content type " + type);

            // getContentLength gives -1 when the length is unknown, and it is passed on unchanged
            // as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                // The loop ends at end of stream or once the address is in cancelled; PROGRESS
                // carries the running byte count.
                for (int n; (n = in.read(buffer)) > 0 && !cancelled.contains(uri); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    broadcast(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                }
            }
            if (cancelled.contains(uri))
                throw new IOException("Cancelled");
            broadcast(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // Any failure deletes the file, including one that already existed when OVERWRITE was
            // set.
            file.delete();
            // Once the address is cancelled the outcome is CANCELLED, even if the exception had
            // another cause.
            if (cancelled.contains(uri))
                broadcast(intent, "CANCELLED");
            else
                broadcast(new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()),
                        "ERROR");
        }
    }

    private void broadcast(Intent intent, String name) {
        // Every broadcast copies all of the request's extras, so listeners can match it by
        // FROM_URI or by extras of their own.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + name)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
