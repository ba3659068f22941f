/*
 * The calls the player makes on the cache: pick the cache file first, then query, locate or
 * download audio by location.
 */
package os.useful.jrock.nou;

/** What the player screen asks of the audio cache (AudioCacheService). */
public interface AudioCacheController {
    void changeCurrentFile(String fileName);

    boolean isCached(String fileName);

    String getFilePath(String fileName);

    boolean download(String fileName);
}
