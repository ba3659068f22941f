/*
 * Drives the launcher activity through the track list it shows, tapping and long-pressing rows and
 * checking what plays, what is cached and which dialog or toast appears. Before each test the
 * static current playlist and the cache registry entry, which outlive a test, are set to null, and
 * the test listens for the playlist manager's loaded and saved broadcasts. Tracks come from
 * HostTest's HTTP server, playback from ShadowMediaPlayer and tags from
 * ShadowMediaMetadataRetriever.
 */
package os.useful.jrock.nou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** The player screen, started as the launcher starts it, with the system's part played. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends HostTest {
    private static final String PLAYLIST_BROADCAST =
            Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.getActionPrefix() + "broadcast.";
    private ActivityController<Audioplayer_1584206890_ab77b1c5a6> controller;
    private RecyclerView list;
    private String uri;

    @Before
    public void newProcess() {
        Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap(Audioplayer_1584206890_ab77b1c5a6.CACHE_FILE, null);
        listen(PLAYLIST_BROADCAST + "PLAYLIST_LOADED", PLAYLIST_BROADCAST + "PLAYLIST_SAVED");
    }

    @After
    public void stopScreen() {
        // JUnit runs this before HostTest.stopAll, so the screen ends before the services are
        // destroyed.
        if (controller != null) controller.pause().stop().destroy();
    }

    // starts the launcher activity and prints the tracks that its screen lists
    private void start() {
        // Creating the cache service first also registers its binder, so the activity's bind
        // reaches it.
        service(AudioCacheService.class);
        controller = Robolectric.buildActivity(Audioplayer_1584206890_ab77b1c5a6.class).setup();
        // The list is taken to be the first child of the content view.
        list = (RecyclerView) ((ViewGroup) controller.get().findViewById(android.R.id.content))
                .getChildAt(0);
        // Waits until at least one row is laid out before the tests touch the list.
        await(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("Track: " + ((TextView) list.getChildAt(i)).getText());
    }

    // a saved playlist whose one track is served here
    private void startWithServedTrack() throws IOException {
        // 3000 zero bytes served without a gate, so the download runs through without pausing.
        uri = serve("/a.mp3", "audio/mpeg", new byte[3000], null);
        Playlist playlist = new Playlist("p", "p");
        playlist.tracks.add(new AudioItem("Track A", uri, "", "audio/mpeg"));
        // Written before start so the activity finds a saved one-track playlist in its playlist
        // file.
        new Playlist.PlaylistStore(playlist).write(app, Audioplayer_1584206890_ab77b1c5a6.PLAYLIST_FILE);
        start();
    }

    /**
     * Taps the served track, which plays it and starts its download, then waits until the cache
     * holds it and returns the cached file's path.
     */
    private String tapAndDownload() {
        AudioCacheService cache = service(AudioCacheService.class);
        media(uri);
        list.getChildAt(0).performClick();
        await(() -> cache.isCached(uri));
        return cache.getFilePath(uri);
    }

    private CharSequence infoShown() {
        list.getChildAt(0).performLongClick();
        // Waits for a showing AlertDialog, whose message is the text the tests compare.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage();
    }

    @Test
    public void listsTheBuiltInPlaylistThenTheSavedOne() {
        start();
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[0],
                ((TextView) list.getChildAt(0)).getText());
        // Waits for the built-in playlist to be saved, then starts a fresh screen with the static
        // playlist reset, which must load the saved copy.
        awaitBroadcast(PLAYLIST_BROADCAST + "PLAYLIST_SAVED");
        controller.pause().stop().destroy();
        Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.setCurrentPlaylist(null);
        start();
        assertTrue(received(PLAYLIST_BROADCAST + "PLAYLIST_LOADED") != null);
        // The loaded playlist has one row for each entry in R.array.playlist_files.
        assertEquals(app.getResources().getStringArray(R.array.playlist_files).length,
                list.getAdapter().getItemCount());
    }

    @Test
    public void aTapPlaysTheTrack() throws IOException {
        startWithServedTrack();
        media(uri);
        list.getChildAt(0).performClick();
        // Nothing is cached yet, so the player must be playing the served address itself.
        await(() -> playing(uri));
    }

    @Test
    public void afterItsDownloadATapPlaysTheCachedFile() throws IOException {
        startWithServedTrack();
        String path = tapAndDownload();
        // The second tap must play the cached file's path, which is registered with the media
        // shadow here.
        media(path);
        list.getChildAt(0).performClick();
        await(() -> playing(path));
    }

    @Test
    public void withNoNetworkAndNothingCachedNothingPlays() throws IOException {
        startWithServedTrack();
        // With no network and no cached copy, the tap may only show the no_network toast and must
        // create no MediaPlayer.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        list.getChildAt(0).performClick();
        runServices();
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertTrue(players.isEmpty());
    }

    @Test
    public void aLongPressShowsTheTagsOfACachedTrack() throws IOException {
        startWithServedTrack();
        String path = tapAndDownload();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Expected message: title, artist, album and year, then the location, one per line.
        assertEquals("Track A\nArtist\nAlbum\n1999\n" + uri, infoShown().toString());
    }

    @Test
    public void aLongPressOnAnUncachedTrackShowsItsTitleAndLocation() throws IOException {
        startWithServedTrack();
        // An uncached track shows no tag lines, only its title and location.
        assertEquals("Track A\n" + uri, infoShown().toString());
    }

    @Test
    public void aTrackWhoseTagsCannotBeReadShowsAToast() throws IOException {
        startWithServedTrack();
        String path = tapAndDownload();
        // Makes reading tags from the cached file throw, which the screen must report with the
        // unable_to_get_track_info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                new IllegalArgumentException("unreadable"));
        list.getChildAt(0).performLongClick();
        await(() -> app.getString(R.string.unable_to_get_track_info)
                .equals(ShadowToast.getTextOfLatestToast()));
    }
}
