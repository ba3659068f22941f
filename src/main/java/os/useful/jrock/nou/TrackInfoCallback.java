/*
 * Receives the tags loaded for one track once the lookup ends.
 */
package os.useful.jrock.nou;

public interface TrackInfoCallback {
    // info is null when the file has no artist, album or year
    void onInfoLoaded(TrackInfo info);
}
