/*
 * Records a finished download in a cache file from a foreground worker. It uses the registered map
 * if there is one, otherwise the map read from the file. It marks the key, writes the file back,
 * and broadcasts SAVED with every extra of the request. On failure it broadcasts ERROR with only
 * the key.
 */
package os.useful.jrock.nou;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY cached at PATH, DOWNLOADED, in the cache file AUDIO_CACHE_FILENAME
 * (the map registered under that name, else the file's content), and saves that file.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "os.useful.jrock.nou.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        // The success intent is built first so the catch can replace it; it copies all the
        // request's extras.
        Intent result = new Intent("os.useful.jrock.nou.AudioCacheUpdater.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null)
                map = AudioCacheMap.load(this, fileName);
            // Path and cached flag are set before the status, so a status listener sees a complete
            // entry when it is told DOWNLOADED.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, fileName);
        } catch (IOException | RuntimeException e) {
            result = new Intent("os.useful.jrock.nou.AudioCacheUpdater.broadcast.ERROR")
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "KEY", key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
    }
}
