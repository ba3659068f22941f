/*
 * Immutable data for one track. Its location is the key the rest of the code uses: cache lookups
 * go by it, and AudioService matches it to find the next track.
 */
package os.useful.jrock.nou;

import java.io.Serializable;

/** One track: its title, its location (the audio's address), a description and a type. */
public class AudioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String title;
    public final String location;
    public final String description;
    public final String type;

    public AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
