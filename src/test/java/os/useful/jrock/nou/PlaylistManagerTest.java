/*
 * Runs one Robolectric suite against two playlist manager services, driving each only through
 * startService intents and the broadcasts it sends back. A Manager supplies each run's service
 * class, action prefix and static accessors, so actions are built as prefix + "action." + name and
 * replies as prefix + "broadcast." + name. Before each test the static current playlist is cleared
 * and the five result broadcasts are listened for. A test starts actions, awaits a reply, then
 * checks the current playlist, the status calls and, through AudioService, playback order,
 * sometimes writing app files or shared preferences directly to set up corrupt, aged or busy
 * states.
 */
package os.useful.jrock.nou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Both playlist managers, run the same way where they act alike. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest extends HostTest {
    /**
     * Extra keys use this one fixed prefix for both managers, while actions and broadcasts use
     * each manager's own prefix; STATUS, FILENAME, PLAYLIST_ID and the resource-id names are
     * appended to it.
     */
    private static final String EXTRA = "os.useful.jrock.nou.PlaylistManager.extra.";

    /** What differs between the two managers: the class, the action prefix and the static calls. */
    static class Manager {
        final Class<? extends Service> type;
        final String prefix;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Holds the busy checks in the order loading, saving, expanding; the corrupt-file test
         * reads index 0 as the loading check, so the varargs order passed to the constructor
         * matters.
         */
        final List<Predicate<ContextWrapper>> loadingSavingExpanding;

        @SafeVarargs
        Manager(Class<? extends Service> type, String prefix, Supplier<Playlist> current,
                Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
                Predicate<ContextWrapper>... loadingSavingExpanding) {
            this.type = type;
            this.prefix = prefix;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.loadingSavingExpanding = Arrays.asList(loadingSavingExpanding);
        }

        @Override
        public String toString() {
            // The "{0}" name pattern on the parameters method uses this, so each test run is
            // labelled with the manager's simple class name.
            return type.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // For the second manager its two combined checks fill the loading and saving slots; the
        // status test only needs all three false after a save and all three true while EXPANDING,
        // which holds for both managers.
        return Arrays.asList(new Object[] {new Manager(
                Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.class,
                Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.getActionPrefix(),
                Audioplayer_1584206890_ab77b1c5a6_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1584206890_ab77b1c5a6_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1584206890_ab77b1c5a6_PlaylistManager::getStatus,
                Audioplayer_1584206890_ab77b1c5a6_PlaylistManager::isLoading,
                Audioplayer_1584206890_ab77b1c5a6_PlaylistManager::isSaving,
                Audioplayer_1584206890_ab77b1c5a6_PlaylistManager::isExpanding)},
            new Object[] {new Manager(
                Audioplayer_1584197593_147fbff9a2_PlaylistManager.class,
                Audioplayer_1584197593_147fbff9a2_PlaylistManager.getActionPrefix(),
                Audioplayer_1584197593_147fbff9a2_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1584197593_147fbff9a2_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1584197593_147fbff9a2_PlaylistManager::readStatus,
                Audioplayer_1584197593_147fbff9a2_PlaylistManager::isLoadingOrExpanding,
                Audioplayer_1584197593_147fbff9a2_PlaylistManager::isSavingOrExpanding,
                Audioplayer_1584197593_147fbff9a2_PlaylistManager::isExpanding)});
    }

    private final Manager manager;

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void listenToTheManager() {
        // The current playlist lives in the manager's static state, so it is cleared before every
        // test to keep one test's playlist out of the next.
        manager.setCurrent.accept(null);
        listen(broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"),
                broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED"), broadcast("ERROR"));
    }

    private String broadcast(String name) {
        return manager.prefix + "broadcast." + name;
    }

    private Intent start(String action, String filename) {
        // The intent names both the action and the manager class, with no data Uri; FILENAME is
        // always put, and it is null for CANCEL.
        Intent intent = new Intent(manager.prefix + "action." + action, null, app, manager.type)
                .putExtra(EXTRA + "FILENAME", filename);
        app.startService(intent);
        return intent;
    }

    private String awaitStatus(String broadcastName) {
        // Result broadcasts carry their reason as a string in the STATUS extra, such as NOT_FOUND
        // or ERROR_LOADING.
        return awaitBroadcast(broadcast(broadcastName)).getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist playlist(String id, String... locations) {
        // Each given location becomes one track whose location field currentLocations reads back,
        // so playlist("p1", "a.mp3", "b.mp3") yields locations [a.mp3, b.mp3].
        Playlist playlist = new Playlist(id, "name " + id);
        for (String location : locations)
            playlist.tracks.add(new AudioItem("title " + location, location, "", "audio/mpeg"));
        return playlist;
    }

    private List<String> currentLocations() {
        List<String> locations = new ArrayList<>();
        // Needs a current playlist; callers only use it after a load or expand broadcast, since a
        // null playlist would throw here.
        for (AudioItem track : manager.current.get().tracks) locations.add(track.location);
        return locations;
    }

    private void expandBuiltInPlaylist(boolean saveAfter) {
        // The four string-array resource ids describe the built-in tracks; expanding the empty p1
        // leaves exactly the playlist_files entries as locations, as the save test asserts.
        start("EXPAND", "list")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", saveAfter);
    }

    // AudioService plays the first address, and at its end the playlist's next track
    private void assertPlaysThenNext(String first, String next) {
        media(first, next);
        app.startService(new Intent(app, AudioService.class).setData(Uri.parse(first)));
        await(() -> playing(first));
        // Advances the main looper's clock by 1.5 seconds so AudioService can reach the end of the
        // first address and move to the next track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        await(() -> playing(next));
    }

    @Test
    public void loadsASavedFileAndTellsAudioService() throws IOException {
        // The file is written through the same PlaylistStore the manager reads, under the app file
        // name "list".
        new Playlist.PlaylistStore(playlist("p1", "a.mp3", "b.mp3")).write(app, "list");
        start("LOAD", "list");
        assertEquals("p1", awaitBroadcast(broadcast("PLAYLIST_LOADED"))
                .getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), currentLocations());
        // A file just written, loaded with no max age, counts as FRESH.
        assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));
        assertPlaysThenNext("a.mp3", "b.mp3");
    }

    @Test
    public void loadOfAMissingFileOrNoNameIsRefused() {
        start("LOAD", "missing");
        assertEquals("NOT_FOUND", awaitStatus("PLAYLIST_NOT_LOADED"));
        // An empty name ends in the ERROR broadcast with ERROR_LOADING, while a missing file ends
        // in PLAYLIST_NOT_LOADED with NOT_FOUND.
        start("LOAD", "");
        assertEquals("ERROR_LOADING", awaitStatus("ERROR"));
    }

    @Test
    public void aCorruptOrTruncatedFileEndsInErrorLoading() throws IOException {
        try (OutputStream out = app.openFileOutput("list", 0)) {
            out.write("not a playlist".getBytes());
        }
        start("LOAD", "list");
        assertEquals("ERROR_LOADING", awaitStatus("PLAYLIST_NOT_LOADED"));
        // A failed load must leave the manager not loading.
        assertFalse(manager.loadingSavingExpanding.get(0).test(app));
        // Drops the first failure's broadcast so the next await sees only the second load's reply.
        broadcasts.clear();
        // A stream that holds only the write time and no playlist after it must fail the same way
        // as plain text.
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("list", 0))) {
            out.writeLong(System.currentTimeMillis()); // the time it was written, then nothing
        }
        start("LOAD", "list");
        assertEquals("ERROR_LOADING", awaitStatus("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        new Playlist.PlaylistStore(playlist("p1", "a.mp3")).write(app, "list");
        // Sleeping 20 ms against a 10 ms max age makes the file at least twice too old, so the
        // load reports STALE.
        Thread.sleep(20);
        start("LOAD", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertEquals("STALE", awaitStatus("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void expandsWithTheBuiltInTracksAndSavesAfter() {
        manager.setCurrent.accept(playlist("p1"));
        expandBuiltInPlaylist(true);
        awaitBroadcast(broadcast("PLAYLIST_EXPANDED"));
        // Saving after an expand reuses the expand's FILENAME, so the PLAYLIST_SAVED broadcast
        // names "list".
        assertEquals("list", awaitBroadcast(broadcast("PLAYLIST_SAVED"))
                .getStringExtra(EXTRA + "FILENAME"));
        List<String> expanded = currentLocations();
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_files)), expanded);
        // Clearing and reloading proves the saved file holds the expanded tracks, not just the
        // in-memory playlist.
        manager.setCurrent.accept(null);
        start("LOAD", "list");
        awaitBroadcast(broadcast("PLAYLIST_LOADED"));
        assertEquals(expanded, currentLocations());
    }

    @Test
    public void audioServicePlaysThroughTheExpandedPlaylist() {
        manager.setCurrent.accept(playlist("p1"));
        expandBuiltInPlaylist(false);
        awaitBroadcast(broadcast("PLAYLIST_EXPANDED"));
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        // With saving off, playback still follows the expanded playlist in memory: the first
        // built-in file, then the second.
        assertPlaysThenNext(files[0], files[1]);
    }

    @Test
    public void expandWithNoCurrentPlaylistFails() {
        expandBuiltInPlaylist(false);
        // Expanding needs a current playlist; with none it ends in ERROR with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", awaitStatus("ERROR"));
    }

    @Test
    public void savesTheCurrentPlaylistAndRefusesNone() {
        manager.setCurrent.accept(playlist("p1", "a.mp3"));
        start("SAVE", "list");
        awaitBroadcast(broadcast("PLAYLIST_SAVED"));
        // getFileStreamPath points into the app's files directory, where the save was expected to
        // write "list".
        assertTrue(app.getFileStreamPath("list").exists());
        manager.setCurrent.accept(null);
        start("SAVE", "list");
        assertEquals("ERROR_SAVING", awaitStatus("ERROR"));
    }

    @Test
    public void cancelBeforeAQueuedLoadCancelsIt() throws IOException {
        new Playlist.PlaylistStore(playlist("p1", "a.mp3")).write(app, "list");
        // CANCEL runs before the queued LOAD, which then ends in CANCELLED_LOADING and leaves the
        // current playlist null.
        start("CANCEL", null);
        start("LOAD", "list");
        assertEquals("CANCELLED_LOADING", awaitStatus("ERROR"));
        assertEquals(null, manager.current.get());
    }

    @Test
    public void statusCallsAgreeWithWhatRan() {
        manager.setCurrent.accept(playlist("p1", "a.mp3"));
        start("SAVE", "list");
        awaitBroadcast(broadcast("PLAYLIST_SAVED"));
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));
        for (Predicate<ContextWrapper> call : manager.loadingSavingExpanding)
            assertFalse(call.test(app));
        // while an EXPAND runs, it counts as loading, saving and expanding
        app.getSharedPreferences(manager.prefix.substring(0, manager.prefix.length() - 1), 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        for (Predicate<ContextWrapper> call : manager.loadingSavingExpanding)
            assertTrue(call.test(app));
    }
}
