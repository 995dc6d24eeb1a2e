/*
 * A grid layout manager that, on wide screens, changes the column count so that columns in the
 * RecyclerView come out close to the width they would have if the whole screen were split into the
 * base count. When the view has no width yet, the count is worked out again after the next layout
 * through a one-time listener. The view is held weakly and cleared on detach, and then the base
 * count is used.
 */
package com.renvolor.djharusnyaaku;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so that the layout manager does not keep a detached view alive; it holds null outside
     * attach and detach.
     */
    protected WeakReference<RecyclerView> recyclerView;
    /**
     * The span count given to the constructor, the base of every calculation, so that attaching
     * the view again gives the same count.
     */
    protected int spanCount;

    /**
     * A one-time listener added when the view still has width 0; it removes itself before running,
     * so it fires once per registration.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView  recyclerView;

        public SpanCountUpdater( RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount( spanCount));
        }
    }

    /**
     * Returns the base count when there is no view or the screen is not wide; otherwise it tries
     * base to base+8 columns.
     */
    protected final int calculateSpanCount( final int baseSpanCount) {
        final int spanCountRange = 9;
        final RecyclerView view = recyclerView.get();
        if (view == null) {
            return baseSpanCount;
        } else {
            if (view.getWidth() == 0) { // View not laid out, do a later attempt
                view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(view));
                return baseSpanCount;
            } else {
                int newSpanCount;
                Context context = view.getContext();
                if (!DisplayUtils.isWideScreen(context)) {
                    newSpanCount        = baseSpanCount;
                } else {
                    int requiredColumnWidth = DisplayUtils.getScreenWidth(context) / baseSpanCount;
                    int minDifference          = Integer.MAX_VALUE;
                    int minSpanCount           = baseSpanCount;
                    int prevDifference         = Integer.MAX_VALUE;

                    // Pick the span count whose column width is closest to the required one.
                    for (int extraSpans = 0; extraSpans < spanCountRange; extraSpans++) {
                        // E.g. screen 1000 px with base 4 gives a required 250 px; a view 960 px
                        // wide gives 240 (difference 10) at 4 and 192 (difference 58) at 5, which
                        // is worse, so the loop stops at 4.
                        int columnWidth                = view.getWidth() / (baseSpanCount + extraSpans);
                        int difference                    = Math.abs(columnWidth - requiredColumnWidth);
                        if (difference < minDifference) {
                            minDifference      = difference;
                            minSpanCount       = baseSpanCount + extraSpans;
                        } else if (difference > prevDifference) { // The minimum condition has already been met.
                            break;
                        }
                        prevDifference     = difference;
                    }

                    newSpanCount       = minSpanCount;
                }

                return newSpanCount;
            }
        }
    }

    public ColumnGridLayoutManager( Context context, int spanCount) {
        super( context, spanCount);

        this.spanCount = spanCount;
        // Empty until attach, so calculateSpanCount falls back to the base count before then.
        recyclerView = new WeakReference<>(null);
    }

    // Recalculate the span count once the RecyclerView is known.
    @Override
    public void onAttachedToWindow( RecyclerView view) {
        super.onAttachedToWindow( view);

        recyclerView = new WeakReference<>(view);
        // Always starts from the constructor's count, not the current one, so attaching again
        // never builds on an earlier result.
        setSpanCount(calculateSpanCount( spanCount));
    }

    @Override
    public void onDetachedFromWindow( RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow( view, recycler);

        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount( int spanCount) {
        super.setSpanCount( spanCount);
    }
}
