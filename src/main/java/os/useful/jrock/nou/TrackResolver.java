/*
 * Chooses how to play a track. It prefers the cached file; without one it plays the address over
 * the network and starts a background download; with no network it reports an error through the
 * callback.
 */
package os.useful.jrock.nou;

import android.content.Context;

/** Resolves an AudioItem to what can be played now, through the audio cache. */
public class TrackResolver {
    public interface Callback {
        void onError(String message, int code);

        void onResult(ResolvedTrack result);
    }

    private final Context context;
    private final AudioCacheController cache;

    public TrackResolver(Context context, AudioCacheController cache) {
        this.context = context;
        this.cache = cache;
    }

    public void resolve(AudioItem item, Callback callback) {
        String location = item.location;
        // Each branch calls the callback exactly once, inside resolve on the caller's thread. The
        // codes -1 and -3 tell a missing location apart from no network.
        if (location == null || location.length() <= 0) {
            callback.onError(context.getString(R.string.track_without_location), -1);
        } else if (cache.isCached(location)) {
            callback.onResult(new ResolvedTrack(cache.getFilePath(location)));
        } else if (NetworkUtil.isAvailable()) {
            // tocado pela rede agora, e baixado para a próxima vez
            cache.download(location);
            callback.onResult(new ResolvedTrack(location));
        } else {
            callback.onError(context.getString(R.string.no_network), -3);
        }
    }
}
