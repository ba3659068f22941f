/*
 * Mutable entry held by reference in an AudioCacheMap; a new one has an empty path, is not cached,
 * is READY and has zero progress.
 */
package os.useful.jrock.nou;

import java.io.Serializable;

/** One entry of an AudioCacheMap: where the audio is kept, whether it is cached, its status. */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    // o item de uma chave desconhecida
    public static CacheItem empty() {
        return new CacheItem();
    }
}
