/*
 * Receives a cache item's new status, keyed by its file name.
 */
package os.useful.jrock.nou;

public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.Status status);
}
