/*
 * Keeps the application Context in a static field, set when the process creates the Application,
 * so static helpers can reach it.
 */
package os.useful.jrock.nou;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application Context once, for the helpers whose callers pass none
 * (AudioCacheMap.getDirectory and NetworkUtil.isAvailable).
 */
public class NouApplication extends Application {
    /**
     * Null until onCreate runs.
     */
    private static Context context;

    static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
