/*
 * Checks how ColumnGridLayoutManager sets the span count of a RecyclerView 1080 pixels wide from
 * the layout preferences, which each test writes before the view is laid out.
 */
package os.useful.jrock.nou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Stores the fitting flag and an optimal width of 600, lays out a list with span count 2 at
     * 1080 by 400, and returns the span count it ends with. With attachAgain it first detaches the
     * view and adds it again.
     */
    private int spanCountAt1080(boolean fitting, boolean attachAgain) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getSharedPreferences(LayoutSettings.PREFS_NAME, 0).edit()
                .putBoolean(LayoutSettings.COLUMN_FITTING, fitting)
                .putInt(LayoutSettings.OPTIMAL_WIDTH, 600).commit();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(1080, 400));
        activity.setContentView(root);
        // Runs the pending layout so the view has its size before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1080, recyclerView.getWidth());
        if (attachAgain) {
            root.removeView(recyclerView);
            root.addView(recyclerView, new FrameLayout.LayoutParams(1080, 400));
            shadowOf(Looper.getMainLooper()).idle();
        }
        return manager.getSpanCount();
    }

    @Test
    public void fitsColumnsToTheOptimalWidth() {
        // With 600 as the optimal row width and a span count of 2, the ideal column is 300 pixels,
        // and the test expects 4 columns across 1080.
        assertEquals(4, spanCountAt1080(true, false));
    }

    @Test
    public void keepsTheSpanCountWithColumnFittingOff() {
        assertEquals(2, spanCountAt1080(false, false));
    }

    @Test
    public void keepsTheFittedCountWhenAttachedAgain() {
        assertEquals(4, spanCountAt1080(true, true));
    }
}
