/*
 * Activity that ties together the cache service, the playlist manager and AudioService. On create
 * it starts and binds the cache service, listens for playlist broadcasts, and asks the manager to
 * load the saved playlist. If there is none, it builds one from built-in resources instead. A tap
 * goes through TrackResolver to AudioService. A long press reads metadata from the cached file on
 * a background thread. The info fields are shared state: the info callbacks write them, and
 * writeInfoText and onCreateDialog read them.
 */
package os.useful.jrock.nou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the current playlist's tracks, plays a track on a tap and shows its
 * info on a long press. Dialog 2 shows the track's info, dialog 3 is shown while it is read.
 */
public class Audioplayer_1584206890_ab77b1c5a6 extends Activity {
    /**
     * Own file names for the playlist and the cache, so the player's data stays apart from other
     * playlists and caches.
     */
    static final String PLAYLIST_FILE = "player_playlist";
    static final String CACHE_FILE = "player_audio_cache";

    /**
     * Only ResolveCallback.onError sets this. playTrack clears it before resolve and reads it
     * right after, so only errors reported during that call produce a toast.
     */
    String errorMessage;
    /**
     * Filled by InfoLoadedCallback or NoInfoTask just before writeInfoText joins them into
     * infoText.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoDetails;
    String infoLocation;
    /**
     * Set true when dialog 2 is shown and cleared by its dismiss listener.
     */
    boolean infoDialogShown;

    /**
     * The message of dialog 2, read by onCreateDialog when the dialog is built.
     */
    private String infoText = "";
    /**
     * The running metadata reader, kept so endInfoLookup can interrupt it.
     */
    private Thread infoLookup;
    /**
     * Null until the cache service connects and again after it disconnects; playTrack and
     * showTrackInfo check for that.
     */
    private AudioCacheController cache;
    private TrackResolver resolver;
    private final TrackAdapter adapter = new TrackAdapter();
    private final ServiceConnection connection = new CacheConnection();
    private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(adapter);
        setContentView(list);

        // Starting as well as binding keeps the cache service running after unbindService in
        // onDestroy.
        startService(new Intent("os.useful.jrock.nou.AudioCache.action.START", null, this,
                AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);

        // The receiver is registered before the load is requested, so the result broadcast cannot
        // be missed.
        IntentFilter filter = new IntentFilter(
                Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.createLoadIntent(this,
                PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        endInfoLookup();
        super.onDestroy();
    }

    private class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to a ServiceBinder of the controller; any other binder type
            // throws ClassCastException here.
            cache = ((ServiceBinder<AudioCacheController>) binder).getService();
            // o cache do player é carregado e salvo no seu próprio arquivo
            cache.changeCurrentFile(CACHE_FILE);
            // The resolver exists only while the cache is connected, which is why playTrack does
            // nothing until then.
            resolver = new TrackResolver(Audioplayer_1584206890_ab77b1c5a6.this, cache);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
            resolver = null;
        }
    }

    private class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED leads to building the playlist; LOADED and EXPANDED both just redisplay
            // the manager's current playlist.
            if (Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED
                    .equals(intent.getAction()))
                expandBuiltInPlaylist();
            else
                adapter.setTracks(Audioplayer_1584206890_ab77b1c5a6_PlaylistManager
                        .getCurrentPlaylist().tracks);
        }
    }

    // first start: the player's playlist, expanded with the built-in tracks and saved
    private void expandBuiltInPlaylist() {
        // An empty playlist titled with the app name becomes current first. The expand request
        // then adds the tracks from the four resource arrays and saves under PLAYLIST_FILE.
        Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.setCurrentPlaylist(
                new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
        startService(new Intent(Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.ACTION_EXPAND,
                null, this, Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.class)
                .putExtra(Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.EXTRA_FILES_RES_ID,
                        R.array.playlist_files)
                .putExtra(Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.EXTRA_TITLES_RES_ID,
                        R.array.playlist_titles)
                .putExtra(Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.playlist_descriptions)
                .putExtra(Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        R.array.playlist_track_types)
                .putExtra(Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.EXTRA_FILENAME,
                        PLAYLIST_FILE)
                .putExtra(Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                        true));
    }

    private void playTrack(AudioItem item) {
        if (resolver == null) return;
        errorMessage = null;
        // The callback holds this activity and the item, so a result is played with the tapped
        // track's own location.
        resolver.resolve(item, new ResolveCallback(this, item));
        if (errorMessage != null)
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    static final class ResolveCallback
            implements TrackResolver.Callback {
        final Audioplayer_1584206890_ab77b1c5a6 audioplayer;
        final AudioItem item;

        ResolveCallback(Audioplayer_1584206890_ab77b1c5a6 audioplayer, AudioItem audioItem) {
            this.audioplayer = audioplayer;
            this.item = audioItem;
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -1 and -3 store the message. Every other code is ignored.
            switch (code) {
                case -1:
                case -3: {
                    this.audioplayer.errorMessage = message;
                    return;
                }
            }
        }

        @Override
        public final void onResult(ResolvedTrack result) {
            // Forwards the result together with the item this callback was created for.
            this.audioplayer.play(this.item, result);
        }
    }

    private void play(AudioItem item, ResolvedTrack result) {
        // The data URI is the resolved source to play, while FROM_URI carries the playlist
        // location AudioService needs to find the next track.
        startService(new Intent(this, AudioService.class).setData(Uri.parse(result.location))
                .putExtra(AudioService.EXTRA_LOCATION, item.location));
    }

    private void showTrackInfo(AudioItem item) {
        // The progress dialog goes up first; each outcome below removes it, whether info is found,
        // absent or unreadable.
        showDialog(3);
        // Without the cache service or a cached file there is nothing to read, so the empty info
        // dialog is shown at once on this thread.
        if (cache == null || !cache.isCached(item.location)) {
            new NoInfoTask(this, item).run();
            return;
        }
        // The path is fetched on the main thread; the lookup thread only reads the file and posts
        // results back.
        String path = cache.getFilePath(item.location);
        TrackInfoCallback callback = new InfoLoadedCallback(this, item);
        infoLookup = new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // All three null counts as no info and shows as empty fields. Otherwise single
                // values may still be null, and writeInfoText skips those.
                TrackInfo info = artist == null && album == null && year == null
                        ? null : new TrackInfo(artist, album, year);
                runOnUiThread(() -> callback.onInfoLoaded(info));
            } catch (RuntimeException e) {
                // In this lambda this is the activity, not the thread, since lambdas do not rebind
                // it.
                runOnUiThread(new InfoFailedTask(this));
            } finally {
                // release runs on every outcome; the inner catch is there because release declares
                // IOException.
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        });
        infoLookup.start();
    }

    static final class InfoLoadedCallback
            implements TrackInfoCallback {
        final Audioplayer_1584206890_ab77b1c5a6 audioplayer;
        final AudioItem item;

        InfoLoadedCallback(Audioplayer_1584206890_ab77b1c5a6 audioplayer, AudioItem audioItem) {
            this.audioplayer = audioplayer;
            this.item = audioItem;
        }

        @Override
        public final void onInfoLoaded(TrackInfo info) {
            // Dialog 3 is dismissed before info dialog 2 is filled and shown.
            this.audioplayer.removeDialog(3);
            this.audioplayer.dropInfoDialog();
            this.audioplayer.infoTitle = this.item.title;
            // A null info clears the fields, so values from a previously shown track never carry over.
            if (info != null) {
                this.audioplayer.infoArtist = info.artist;
                this.audioplayer.infoAlbum = info.album;
                this.audioplayer.infoYear = info.year;
            } else {
                this.audioplayer.infoArtist = "";
                this.audioplayer.infoAlbum = "";
                this.audioplayer.infoYear = "";
            }
            // The details are always cleared, whatever the info holds.
            this.audioplayer.infoDetails = "";
            this.audioplayer.infoLocation = this.item.location;
            // The text is written before showDialog(2) because onCreateDialog reads infoTitle and
            // infoText when it builds the dialog.
            this.audioplayer.writeInfoText();
            this.audioplayer.infoDialogShown = true;
            this.audioplayer.endInfoLookup();
            this.audioplayer.showDialog(2);
        }
    }

    static final class NoInfoTask
            implements Runnable {
        final Audioplayer_1584206890_ab77b1c5a6 audioplayer;
        final AudioItem item;

        NoInfoTask(Audioplayer_1584206890_ab77b1c5a6 audioplayer, AudioItem audioItem) {
            this.audioplayer = audioplayer;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Used when no track info is available: only the title and location come from the item, and the
            // rest are cleared.
            this.audioplayer.removeDialog(3);
            this.audioplayer.dropInfoDialog();
            // Runs on the main thread straight from showTrackInfo, so it ends any earlier lookup
            // still running before replacing dialog 2.
            this.audioplayer.endInfoLookup();
            this.audioplayer.infoTitle = this.item.title;
            this.audioplayer.infoArtist = "";
            this.audioplayer.infoAlbum = "";
            this.audioplayer.infoYear = "";
            this.audioplayer.infoDetails = "";
            this.audioplayer.infoLocation = this.item.location;
            this.audioplayer.writeInfoText();
            this.audioplayer.infoDialogShown = true;
            this.audioplayer.showDialog(2);
        }
    }

    /**
     * Posted to the main thread when reading fails. Unlike the other two, it leaves dialog 2 and
     * the info fields as they were.
     */
    static final class InfoFailedTask
            implements Runnable {
        final Audioplayer_1584206890_ab77b1c5a6 audioplayer;

        InfoFailedTask(Audioplayer_1584206890_ab77b1c5a6 audioplayer) {
            this.audioplayer = audioplayer;
        }

        @Override
        public final void run() {
            this.audioplayer.removeDialog(3);
            // Dismisses dialog 3, then shows a long toast.
            Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    // the info dialog's text: the info fields that have a value, a line each
    private void writeInfoText() {
        // Example: title "Song", artist "", album null, year "1999", details "", location "a.mp3"
        // gives "Song\n1999\na.mp3".
        List<String> lines = new ArrayList<>();
        for (String field : new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoDetails,
                infoLocation})
            if (field != null && field.length() > 0)
                lines.add(field);
        infoText = TextUtils.join("\n", lines);
    }

    // the next showDialog(2) builds the dialog anew, with the new text
    private void dropInfoDialog() {
        removeDialog(2);
    }

    private void endInfoLookup() {
        if (infoLookup != null)
            infoLookup.interrupt();
        infoLookup = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Built once after each removeDialog(2), so it shows the title and text current at that
        // moment.
        if (id == 2) {
            Dialog dialog = new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            dialog.setOnDismissListener(d -> infoDialogShown = false);
            return dialog;
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        /**
         * Starts empty so getItemCount works before any playlist arrives; setTracks keeps the
         * given list itself, not a copy.
         */
        private List<AudioItem> tracks = new ArrayList<>();

        void setTracks(List<AudioItem> tracks) {
            this.tracks = tracks;
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(new TextView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.bind(tracks.get(position));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(TextView view) {
            super(view);
            view.setPadding(24, 24, 24, 24);
        }

        void bind(AudioItem item) {
            ((TextView) itemView).setText(item.title);
            // Listeners are set on every bind because a holder is reused for other positions.
            itemView.setOnClickListener(v -> playTrack(item));
            itemView.setOnLongClickListener(v -> {
                showTrackInfo(item);
                // Returning true consumes the long press, so no click follows it.
                return true;
            });
        }
    }
}
