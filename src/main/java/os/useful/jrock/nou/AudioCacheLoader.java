/*
 * Loads a serialized cache map on a worker thread and announces the outcome. Each intent names a
 * cache file. The map read from that file is handed to AudioCacheService.registerCacheMap. A local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR then carries the file name and
 * the MERGE_AND_DELETE flag back to any listener.
 */
package os.useful.jrock.nou;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads the cache file FILENAME into a new AudioCacheMap and registers it under that name. */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "os.useful.jrock.nou.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "os.useful.jrock.nou.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        // A missing file is reported apart from other failures. This catch has to stay ahead of
        // the IOException one because FileNotFoundException is a subclass of it.
        try {
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // The broadcast is sent on every outcome. MERGE_AND_DELETE is echoed back unchanged, or
        // false when absent, so the receiver decides what to do with the loaded map.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("os.useful.jrock.nou.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, fileName)
                        .putExtra(EXTRA_MERGE_AND_DELETE,
                                intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
