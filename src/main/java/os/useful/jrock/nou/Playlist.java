/*
 * Holds a playlist's metadata and ordered tracks, with two helpers. PlaylistStore writes a
 * playlist to a private app file with Java object streams and reads it back; PlaylistExpander
 * assembles one from parallel resource arrays. Each helper keeps a volatile state that another
 * thread can read or set to cancel, and both loops check it between tracks, so a cancel stops the
 * work at the next track. Reading needs open and then read on the same PlaylistStore, because open
 * leaves the stream just past the timestamp.
 */
package os.useful.jrock.nou;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class Playlist {
    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String imageUri;
    public String category;
    /**
     * Final list that the store and the expander fill in place; tracks keep the order they were
     * added in.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads (new PlaylistStore()) or writes (new PlaylistStore(playlist)) a playlist file in the
     * app's files folder: the time it was written, the playlist's fields, then its tracks. Setting
     * state to CANCELLED from another thread stops the reading or writing.
     */
    public static class PlaylistStore {
        public enum StoreState { IDLE, READING, WRITING, DONE, CANCELLED, FAILED }

        /**
         * Volatile so the running loop sees a cancel written by another thread.
         */
        public volatile StoreState state = StoreState.IDLE;
        public long timestamp;
        private final Playlist playlist;
        private ObjectInputStream in;

        public PlaylistStore() {
            this(null);
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() { return state == StoreState.READING; }

        public boolean isWriting() { return state == StoreState.WRITING; }

        public boolean isCancelled() { return state == StoreState.CANCELLED; }

        public boolean isFailed() { return state == StoreState.FAILED; }

        // a cancel wins over any state that comes after it
        private void setState(StoreState newState) {
            if (state != StoreState.CANCELLED)
                state = newState;
        }

        // opens the file and reads the time it was written; throws FileNotFoundException
        public void open(Context context, String filename) throws IOException {
            setState(StoreState.READING);
            // A missing file throws out of open before any stream is kept, and the state stays
            // READING.
            BufferedInputStream file = new BufferedInputStream(context.openFileInput(filename));
            try {
                in = new ObjectInputStream(file);
                // The first long in the file is the write time that write stores, in milliseconds
                // since the epoch.
                timestamp = in.readLong();
            } catch (StreamCorruptedException | EOFException e) {
                // A file that is too short or is not an object stream is closed and marked FAILED
                // instead of throwing.
                file.close();
                setState(StoreState.FAILED);
            }
        }

        public Playlist read(Context context) throws IOException {
            try {
                // Fields must be read in exactly the order write emits them: id, name, title,
                // description, author, imageUri, category, then the track count and the tracks. A
                // mismatch ends in ClassCastException and FAILED.
                Playlist result = new Playlist((String) in.readObject(), (String) in.readObject());
                result.title = (String) in.readObject();
                result.description = (String) in.readObject();
                result.author = (String) in.readObject();
                result.imageUri = (String) in.readObject();
                result.category = (String) in.readObject();
                // The stored count bounds the loop, and a cancel stops it early, leaving a partial
                // list that is then thrown away.
                for (int n = in.readInt(); n > 0 && !isCancelled(); n--)
                    result.tracks.add((AudioItem) in.readObject());
                setState(StoreState.DONE);
                // setState leaves CANCELLED unchanged, so this check still sees a cancel made
                // during the loop and returns null.
                return isCancelled() ? null : result;
            } catch (ClassNotFoundException | ClassCastException | StreamCorruptedException
                    | EOFException e) {
                setState(StoreState.FAILED);
                return null;
            } finally {
                // Closes the stream on every exit: success, a caught failure or a thrown
                // IOException.
                in.close();
            }
        }

        public void write(Context context, String filename) throws IOException {
            setState(StoreState.WRITING);
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(System.currentTimeMillis());
                // A null field is written as a null object and comes back as null.
                for (String field : new String[] {playlist.id, playlist.name, playlist.title,
                        playlist.description, playlist.author, playlist.imageUri,
                        playlist.category})
                    out.writeObject(field);
                // The count goes before the tracks, and read trusts it to know how many objects
                // follow.
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    if (isCancelled()) break;
                    out.writeObject(track);
                }
            }
            // Reached only after try-with-resources has flushed and closed the stream; a thrown
            // IOException skips it.
            setState(StoreState.DONE);
        }
    }

    /** Builds a playlist from the given metadata and tracks from resource arrays. */
    public static class PlaylistExpander {
        private enum ExpanderState { STARTED, RUNNING, FINISHED, CANCELLED }

        public String title;
        public String description;
        public String author;
        public String imageUri;
        public String category;
        private final Playlist playlist;
        /**
         * Starts at STARTED; addTracks moves it to RUNNING and then FINISHED, and a cancel in
         * between stays in place.
         */
        private volatile ExpanderState state = ExpanderState.STARTED;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        public boolean isStarted() { return state == ExpanderState.STARTED; }

        public boolean isRunning() { return state == ExpanderState.RUNNING; }

        public boolean isCancelled() { return state == ExpanderState.CANCELLED; }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            if (state == ExpanderState.STARTED)
                state = ExpanderState.RUNNING;
            // Reads index i from all four arrays, so each one must be at least as long as files;
            // titles[i], files[i], descriptions[i] and trackTypes[i] together make one track.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            // Only a run that was not cancelled ends at FINISHED. A later call finds FINISHED,
            // appends more tracks and leaves the state unchanged.
            if (state == ExpanderState.RUNNING)
                state = ExpanderState.FINISHED;
            return this;
        }

        /**
         * Copies the public metadata onto the playlist and returns the same Playlist object on
         * every call, not a copy.
         */
        public Playlist build() {
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUri = imageUri;
            playlist.category = category;
            return playlist;
        }
    }
}
