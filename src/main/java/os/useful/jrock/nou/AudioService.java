/*
 * Plays one source at a time in a started service and moves through the shared playlist as tracks
 * end. Each start releases the current MediaPlayer and builds a new one, which starts playing once
 * asynchronous preparation finishes. The playlist is a static volatile field set through
 * playlistLoaded or playlistExpanded and read once per completion.
 */
package os.useful.jrock.nou;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the audio at the intent's data with MediaPlayer. FROM_URI names the playlist track it
 * plays (its location), so that at the track's end the playlist's next track is played.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    static final String EXTRA_LOCATION = "os.useful.jrock.nou.extra.FROM_URI";

    private static volatile Playlist playlist;
    private MediaPlayer player;
    private String location;

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String source = intent.getDataString();
        // The source played and the playlist location can differ; without FROM_URI the source
        // itself serves as the location.
        location = intent.hasExtra(EXTRA_LOCATION) ? intent.getStringExtra(EXTRA_LOCATION) : source;
        play(source);
        return START_NOT_STICKY;
    }

    private void play(String source) {
        // Releasing the previous player first means starting a new track stops the old one.
        if (player != null)
            player.release();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        // Playback starts from the prepared callback, so prepareAsync never blocks the caller's
        // thread.
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be opened leaves no player: nothing plays, and no next track is
            // tried.
            player.release();
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist current = playlist;
        if (current == null) return;
        // The loop stops one short because the last track has no next. With tracks A, B, C,
        // location B plays C, while location C, or a location not in the list, plays nothing.
        for (int i = 0; i + 1 < current.tracks.size(); i++) {
            if (current.tracks.get(i).location.equals(location)) {
                location = current.tracks.get(i + 1).location;
                play(location);
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        if (player != null)
            player.release();
        super.onDestroy();
    }
}
