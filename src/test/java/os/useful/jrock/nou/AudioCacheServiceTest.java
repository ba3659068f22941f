/*
 * Drives AudioCacheService end to end under Robolectric. Downloads come from HostTest's local HTTP
 * server, the service's queued work runs inside HostTest.await, and results are checked through
 * its local broadcasts, its cache map, notifications and files on disk. Each test starts from a
 * current cache file named "cache" that does not exist yet, so setup first waits out the ERROR
 * broadcast that loading it produces. Every broadcast action is the BROADCAST prefix followed by
 * an event name.
 */
package os.useful.jrock.nou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends HostTest {
    private static final String BROADCAST = "os.useful.jrock.nou.AudioCache.broadcast.";
    /**
     * 20000 bytes of the value 7, so a gated server sends 10000 of them before it pauses.
     */
    private static final byte[] AUDIO = new byte[20000];
    private AudioCacheService cache;

    static {
        Arrays.fill(AUDIO, (byte) 7);
    }

    @Before
    public void startCache() {
        for (String name : new String[] {"cache", "other", "merged"})
            AudioCacheService.registerCacheMap(name, null); // the registry outlives each test
        listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED",
                BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
        // The START intent is only queued here; HostTest delivers it to the service once await
        // calls runServices.
        app.startService(new Intent("os.useful.jrock.nou.AudioCache.action.START", null, app,
                AudioCacheService.class));
        cache = service(AudioCacheService.class);
        cache.changeCurrentFile("cache");
        await(() -> received(BROADCAST + "ERROR") != null); // no cache file yet
        // Cleared so that each test sees only the broadcasts it causes.
        broadcasts.clear();
    }

    /**
     * Serves path without a gate, downloads it and waits until it is cached and DOWNLOADED has
     * arrived. It then clears the broadcasts so the caller's own waits start fresh.
     */
    private String downloaded(String path) throws IOException {
        String uri = serve(path, "audio/mpeg", AUDIO, null);
        assertTrue(cache.download(uri));
        await(() -> cache.isCached(uri) && received(BROADCAST + "DOWNLOADED") != null);
        broadcasts.clear();
        return uri;
    }

    /**
     * Writes a one-key cache file directly through AudioCacheMap, without the service, for the
     * service to load or merge later.
     */
    private void writeCacheFile(String name, String key, boolean cached) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setCached(key, cached);
        map.save(app, name);
    }

    @Test
    public void downloadsAnAddressIntoTheCache() throws IOException {
        CountDownLatch gate = new CountDownLatch(1);
        // The gate holds the server after half of the body, so the download is still running while
        // its progress is checked.
        String uri = serve("/a.mp3", "audio/mpeg", AUDIO, gate);
        assertTrue(cache.download(uri));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Passes once the download notification shows some progress, which the half-sent body
        // allows before the gate opens.
        await(() -> {
            Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        gate.countDown();
        assertEquals(uri, awaitBroadcast(BROADCAST + "DOWNLOADED")
                .getStringExtra("os.useful.jrock.nou.extra.FROM_URI"));
        assertTrue(cache.isCached(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
    }

    @Test
    public void answersAlreadyInCacheForACachedAddress() throws IOException {
        String uri = downloaded("/a.mp3");
        // A second download of a cached address still returns true, but it answers with
        // ALREADY_IN_CACHE and the existing path instead of downloading again.
        assertTrue(cache.download(uri));
        assertEquals(cache.getFilePath(uri), awaitBroadcast(BROADCAST + "ALREADY_IN_CACHE")
                .getStringExtra("os.useful.jrock.nou.extra.TO_PATH"));
    }

    @Test
    public void cancelsARunningDownload() throws IOException {
        CountDownLatch gate = new CountDownLatch(1);
        String uri = serve("/a.mp3", "audio/mpeg", AUDIO, gate);
        cache.download(uri);
        // The cancel is sent while the gated server holds the download in DOWNLOADING.
        await(() -> cache.getItem(uri).status == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(uri);
        // runServices delivers the cancel to the service before the gate releases the rest of the
        // body.
        runServices();
        gate.countDown();
        await(() -> cache.getItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(cache.isCached(uri));
        // A cancelled download leaves no partial file at its path.
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void deletesACachedFile() throws IOException {
        String uri = downloaded("/a.mp3");
        String path = cache.getFilePath(uri);
        assertTrue(cache.deleteCachedFile(uri));
        assertEquals(path, awaitBroadcast(BROADCAST + "DELETED")
                .getStringExtra("os.useful.jrock.nou.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void changingTheCurrentFileSavesTheOldAndAdoptsTheNew() throws IOException {
        String uri = downloaded("/a.mp3");
        writeCacheFile("other", "http://127.0.0.1/b.mp3", true);
        // Switching files must save the old map under its own name (SAVED carries "cache") and
        // then load the new one (LOADED).
        cache.changeCurrentFile("other");
        assertEquals("cache", awaitBroadcast(BROADCAST + "SAVED")
                .getStringExtra("os.useful.jrock.nou.extra.FILENAME"));
        // Loading "cache" from disk shows that the save kept the earlier download.
        assertTrue(AudioCacheMap.load(app, "cache").isCached(uri));
        awaitBroadcast(BROADCAST + "LOADED");
        assertTrue(cache.isCached("http://127.0.0.1/b.mp3"));
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void savesAndLoadsOnRequest() throws IOException {
        // The flags change only in memory. SAVE_CACHE writes the true value, and LOAD_CACHE later
        // brings it back over the false that was set after the save.
        cache.setItemFlag("http://127.0.0.1/b.mp3", true);
        app.startService(new Intent("os.useful.jrock.nou.AudioCache.action.SAVE_CACHE", null, app,
                AudioCacheService.class));
        awaitBroadcast(BROADCAST + "SAVED");
        cache.setItemFlag("http://127.0.0.1/b.mp3", false);
        app.startService(new Intent("os.useful.jrock.nou.AudioCache.action.LOAD_CACHE", null, app,
                AudioCacheService.class));
        awaitBroadcast(BROADCAST + "LOADED");
        assertTrue(cache.isCached("http://127.0.0.1/b.mp3"));
    }

    @Test
    public void mergesAnotherCacheFileOnce() throws IOException {
        writeCacheFile("merged", "http://127.0.0.1/b.mp3", true);
        cache.mergeCacheFile("merged");
        awaitBroadcast(BROADCAST + "LOADED");
        assertTrue(cache.isCached("http://127.0.0.1/b.mp3"));
        // The merged file is deleted once it has been merged.
        await(() -> !app.getFileStreamPath("merged").exists());
        writeCacheFile("merged", "http://127.0.0.1/c.mp3", true);
        cache.mergeCacheFile("merged");
        // await already drained earlier starts, so null here means the second merge of that name
        // started no service work.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theUpdaterWritesADownloadIntoTheCacheFileItWasFor() throws IOException {
        CountDownLatch gate = new CountDownLatch(1);
        String uri = serve("/a.mp3", "audio/mpeg", AUDIO, gate);
        cache.download(uri);
        await(() -> cache.getItem(uri).status == CacheItem.Status.DOWNLOADING);
        // The switch happens mid-download; the finished download must still be recorded in
        // "cache", the map it started for, and not in "other".
        cache.changeCurrentFile("other");
        gate.countDown();
        await(() -> received(BROADCAST + "DOWNLOADED") != null && received(BROADCAST + "SAVED") != null);
        assertFalse(cache.isCached(uri));
        assertTrue(AudioCacheMap.load(app, "cache").isCached(uri));
    }

    @Test
    public void downloadWithNoNetworkReturnsFalse() {
        // From here on, Robolectric's ConnectivityManager shadow reports no active network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(cache.download("http://127.0.0.1/a.mp3"));
        assertNull(shadowOf(cache).getLastForegroundNotification()); // no download, no notification
    }

    @Test
    public void anHtmlAnswerEndsInError() throws IOException {
        String uri = serve("/a.html", "text/html", AUDIO, null);
        cache.download(uri);
        awaitBroadcast(BROADCAST + "ERROR");
        assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void evictionDeletesTheLeastRecentlyUsedFile() throws IOException {
        String uri = downloaded("/a.mp3");
        String path = cache.getFilePath(uri);
        // Adding as many new entries as the cache capacity pushes the downloaded address out as
        // the least recently used, which deletes its file.
        for (int i = 0; i < AudioCacheService.getCacheCapacity(); i++)
            cache.setItemFlag("http://127.0.0.1/" + i, false);
        assertEquals(path, awaitBroadcast(BROADCAST + "DELETED")
                .getStringExtra("os.useful.jrock.nou.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.hasItem(uri));
    }

    @Test
    public void mergeFromKeepsTheItemsItHas() {
        // Checks AudioCacheMap alone, with no service: for a key that both maps hold, mergeFrom
        // keeps this map's value.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("a", "mine");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("a", "theirs");
        other.setPath("b", "theirs");
        map.mergeFrom(other);
        assertEquals("mine", map.getPath("a"));
        assertEquals("theirs", map.getPath("b"));
    }
}
