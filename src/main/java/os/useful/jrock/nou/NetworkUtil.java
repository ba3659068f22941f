/*
 * Reports whether the device has an active, connected network, using the Context that
 * NouApplication stores, so callers pass none.
 */
package os.useful.jrock.nou;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {
    private NetworkUtil() {}

    // há uma rede conectada?
    public static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) NouApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the manager gives null, which counts as offline.
        return info != null && info.isConnected();
    }
}
