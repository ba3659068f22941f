/*
 * Keeps the cache state of each audio (path, cached flag, status, progress) in an access-ordered
 * map that evicts by capacity. Reads and writes go through synchronized methods. The private item
 * helper creates an entry on first write, while getItem answers an unknown key with a fresh item
 * that it never stores. The whole map is written and read with Java serialization in the app's
 * private files. The two listeners are transient, so a loaded map has none until they are set
 * again.
 */
package os.useful.jrock.nou;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by key (the audio's address), least recently used first. It holds at most
 * capacity items: one more drops the least recently used, deleting its file if it was cached.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onFileDeleted(String fileName, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    public transient DeleteListener deleteListener;
    public transient StatusListener statusListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        // The third argument true orders iteration by access, so get moves a key to the end as
        // well as put does; that is what makes the eldest entry the least recently used.
        super(16, 0.75f, true);
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // put calls this after inserting. With capacity 3, the fourth distinct key makes size 4
        // and the eldest is removed.
        if (size() <= capacity) return false;

        CacheItem item = eldest.getValue();
        if (item.cached) {
            // The delete result only goes to the listener. The entry is dropped whether or not the
            // file went away.
            boolean success = new File(item.path).delete();
            if (deleteListener != null)
                deleteListener.onFileDeleted(eldest.getKey(), item.path, success);
        }
        return true;
    }

    // o item da chave, criado se ainda não existir
    private CacheItem item(String key) {
        CacheItem item = get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = get(key);
        // Reading an unknown key never adds an entry, so it can never evict another.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return containsKey(key);
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener runs outside the lock, so it does not hold this map's monitor while it
        // works.
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheItem.Status status) {
        // Progress is stored before the status is announced, so a status listener that reads
        // progress sees the new value.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public String getDirectory() {
        return NouApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC)
                .getAbsolutePath();
    }

    // um caminho novo, dentro do diretório, para baixar a chave
    public String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public synchronized String getRelativePath(String key) {
        String path = getPath(key);
        String directory = getDirectory() + File.separator;
        // A path outside the directory is returned whole. With directory /d/Music, the path
        // /d/Music/1f_a.mp3 gives 1f_a.mp3.
        return path.startsWith(directory) ? path.substring(directory.length()) : path;
    }

    // acrescente os itens do outro mapa que este não tem
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Holds both monitors while iterating so other cannot change under the loop. Copied
        // entries are the same CacheItem objects, and each put may evict this map's eldest entries
        // once capacity is passed.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.entrySet())
                if (!containsKey(e.getKey()))
                    put(e.getKey(), e.getValue());
        }
    }

    // grava o mapa no arquivo name da pasta de arquivos do app
    public synchronized void save(Context context, String name) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(name, Context.MODE_PRIVATE))) {
            // The final capacity field is serialized along with the entries, so a loaded map keeps
            // the capacity it was saved with.
            out.writeObject(this);
        }
    }

    public static AudioCacheMap load(Context context, String name) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            // Class problems in the stream are rethrown as IOException, so callers handle a bad
            // file through one exception type.
            throw new IOException(e);
        }
    }
}
