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
    static final String PLAYLIST_FILE = "player_playlist";
    static final String CACHE_FILE = "player_audio_cache";

    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoDetails;
    String infoLocation;
    boolean infoDialogShown;

    private String infoText = "";
    private Thread infoLookup;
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

        startService(new Intent("os.useful.jrock.nou.AudioCache.action.START", null, this,
                AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);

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
            cache = ((ServiceBinder<AudioCacheController>) binder).getService();
            // o cache do player é carregado e salvo no seu próprio arquivo
            cache.changeCurrentFile(CACHE_FILE);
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
        resolver.resolve(item, new Audioplayer_1584206890_ab77b1c5a6$16(this, item));
        if (errorMessage != null)
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    static void access$3300(Audioplayer_1584206890_ab77b1c5a6 player, AudioItem item,
                            ResolvedTrack result) {
        player.play(item, result);
    }

    private void play(AudioItem item, ResolvedTrack result) {
        startService(new Intent(this, AudioService.class).setData(Uri.parse(result.location))
                .putExtra(AudioService.EXTRA_LOCATION, item.location));
    }

    private void showTrackInfo(AudioItem item) {
        showDialog(3);
        if (cache == null || !cache.isCached(item.location)) {
            new Audioplayer_1584206890_ab77b1c5a6$18(this, item).run();
            return;
        }
        String path = cache.getFilePath(item.location);
        TrackInfoCallback callback = new Audioplayer_1584206890_ab77b1c5a6$17(this, item);
        infoLookup = new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                TrackInfo info = artist == null && album == null && year == null
                        ? null : new TrackInfo(artist, album, year);
                runOnUiThread(() -> callback.onInfoLoaded(info));
            } catch (RuntimeException e) {
                runOnUiThread(new Audioplayer_1584206890_ab77b1c5a6$19(this));
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        });
        infoLookup.start();
    }

    static void access$5100(Audioplayer_1584206890_ab77b1c5a6 player) {
        player.writeInfoText();
    }

    // the info dialog's text: the info fields that have a value, a line each
    private void writeInfoText() {
        List<String> lines = new ArrayList<>();
        for (String field : new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoDetails,
                infoLocation})
            if (field != null && field.length() > 0)
                lines.add(field);
        infoText = TextUtils.join("\n", lines);
    }

    static void access$5400(Audioplayer_1584206890_ab77b1c5a6 player) {
        player.dropInfoDialog();
    }

    // the next showDialog(2) builds the dialog anew, with the new text
    private void dropInfoDialog() {
        removeDialog(2);
    }

    static void access$5600(Audioplayer_1584206890_ab77b1c5a6 player) {
        player.endInfoLookup();
    }

    private void endInfoLookup() {
        if (infoLookup != null)
            infoLookup.interrupt();
        infoLookup = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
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
            itemView.setOnClickListener(v -> playTrack(item));
            itemView.setOnLongClickListener(v -> {
                showTrackInfo(item);
                return true;
            });
        }
    }
}
