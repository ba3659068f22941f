package os.useful.jrock.nou;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/** Use in place of GridLayoutManager to ensure columns stay the same 
 * width (if LayoutSettings.isColumnFittingEnabled(recyclerView.getContext()) returns true).
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Holds the span count asked for through the constructor or setSpanCount, the base for each
     * computeSpanCount. Computed values go to super.setSpanCount, so they never become the base.
     */
    protected int spanCount;
    /**
     * A weak reference, so the manager does not keep the view alive. It is cleared on detach,
     * which makes computeSpanCount return its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    protected final class ColumnLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        final public void onGlobalLayout() {
            // The listener removes itself first so it fires only once, even though setSpanCount
            // triggers another layout.
            // removeOnGlobalLayoutListener exists only from API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().
                        removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Now we can set the span count correctly
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(
                    ColumnGridLayoutManager.this.spanCount));
        }
    }

    protected final int computeSpanCount(final int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        // Get the width of the RecyclerView
        int recyclerViewWidth = recyclerView.getWidth();

        // Width is 0 before the first layout. The count stays unchanged until the listener
        // recomputes it.
        if (recyclerViewWidth == 0) {
            // Layout bounds not yet set - use global layout listener
            recyclerView.getViewTreeObserver().
                addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (!LayoutSettings.isColumnFittingEnabled(context)) {
            return spanCount;
        }

        // Get the optimal fit width
        int optimalColumnWidth = LayoutSettings.getOptimalWidth(context);

        // Try increasing span counts until the recomputed column width
        // stops getting closer to the ideal column width
        int minDelta = Integer.MAX_VALUE;
        // Starting at MAX_VALUE means the first pass can never break.
        int previousDelta = minDelta;
        int adjustedSpanCount = spanCount;

        // Pick the size of column that 
        // matches the optimal size
        int idealColumnWidth = optimalColumnWidth / spanCount;

        // Tries spanCount through spanCount+8 and never goes below spanCount. For example, with
        // width 1080 and ideal 300, deltas run 240, 60, 30, 84; the rise stops the loop and 4 is
        // returned.
        for (int i = 0; i < 9; i++) {
            int recomputedSpanCount = spanCount + i;
            int recomputedColumnWidth =
                recyclerViewWidth / recomputedSpanCount;
            int delta = Math.abs(recomputedColumnWidth - idealColumnWidth);
            if (delta < minDelta) {
                minDelta = delta;
                adjustedSpanCount = recomputedSpanCount;
            }
            else if (delta > previousDelta) {
                break;
            }
            previousDelta = delta;
        }
        return adjustedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(this.computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(
            RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
