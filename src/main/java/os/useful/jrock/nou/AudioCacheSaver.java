/*
 * Saves a registered cache map to its file on a worker thread while the service runs in the
 * foreground. It then reports SAVED or ERROR in a local broadcast that carries the file name.
 * AudioCacheUpdater calls the static startForeground helper too, so both show the same kind of
 * notification under the same id.
 */
package os.useful.jrock.nou;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the map registered under FILENAME to that file, in the foreground. */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "os.useful.jrock.nou.extra.FILENAME";
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // started with startForegroundService: enter the foreground on AudioCacheService's channel
    static void startForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Foreground is entered first on every intent, before any file work, since a service
        // started with startForegroundService must call startForeground promptly.
        startForeground(this);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "SAVED";
        try {
            // If no map is registered under the name, the null result throws NullPointerException
            // here, and the RuntimeException catch reports it as ERROR.
            AudioCacheService.getCacheMap(fileName).save(this, fileName);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("os.useful.jrock.nou.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, fileName));
        // Leaves the foreground and removes the notification once this intent is done; the next
        // intent enters the foreground again.
        stopForeground(true);
    }
}
