/*
 * Reads the two layout preferences from one private SharedPreferences file, and falls back to a
 * resource default when a key was never written. Tests write the same file and keys to set them.
 */
package os.useful.jrock.nou;

import android.content.Context;
import android.content.SharedPreferences;

/** The layout preferences, with their defaults in res/values/settings.xml. */
public final class LayoutSettings {
    /**
     * Package-visible so tests can write this file and these keys directly.
     */
    static final String PREFS_NAME = "LayoutSettings";
    static final String COLUMN_FITTING = "column_fitting";
    static final String OPTIMAL_WIDTH = "optimal_width";

    private LayoutSettings() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isColumnFittingEnabled(Context context) {
        return prefs(context).getBoolean(COLUMN_FITTING,
                context.getResources().getBoolean(R.bool.column_fitting_enabled));
    }

    // the row width in pixels that, divided by the span count, gives the ideal column width
    public static int getOptimalWidth(Context context) {
        return prefs(context).getInt(OPTIMAL_WIDTH,
                context.getResources().getInteger(R.integer.optimal_width));
    }
}
