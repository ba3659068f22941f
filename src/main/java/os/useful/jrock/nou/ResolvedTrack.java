/*
 * Carries the one string a player should open: a local file path or the track's address.
 */
package os.useful.jrock.nou;

/** What to play for a track: its cached file, or its own address. */
public class ResolvedTrack {
    public final String location;

    public ResolvedTrack(String location) {
        this.location = location;
    }
}
