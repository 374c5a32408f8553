package com.caldedex.lagutimur;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A layout manager that works similar to a {@link GridLayoutManager} except it may
 * adjust the span count to the width of the RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * No initializer here: GridLayoutManager's constructor calls the overridden setSpanCount, and
     * an initializer would then reset the value it stored.
     */
    protected int spanCount;

    @NonNull
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(@NonNull Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * @param minSpanCount minimum span count
     * @return calculated span count
     */
    protected final int calculateSpanCount(final int minSpanCount) {
        int result = minSpanCount;

        final RecyclerView recycler = recyclerRef.get();
        if (recycler != null) {
            // Before the first layout the width is 0. The current minimum is returned and the
            // listener recalculates once layout is done.
            if (recycler.getWidth() == 0) {
                // Wait for the layout to be complete
                recycler.getViewTreeObserver().addOnGlobalLayoutListener(
                        new SpanCountListener(recycler));

            } else {
                final Context context = recycler.getContext();

                if (DisplayUtils.isAdaptiveLayout(context)) {
                    final int recyclerWidth = recycler.getWidth();
                    // Example: a 1080 px screen with minimum 2 gives a target of 540. A 2400 px
                    // recycler gives diffs 660, 260, 60, 60, 140 for spans 2–6. The loop stops at
                    // 6 and picks 4, because ties keep the smaller count.
                    final int targetColumnWidth = DisplayUtils.getScreenWidth(context) / minSpanCount;

                    int bestDiff = Integer.MAX_VALUE, prevDiff = Integer.MAX_VALUE,
                        bestSpanCount = minSpanCount;

                    // Pick the span count whose column width is closest to the target width
                    for (int i = 0; i < 9; ++i) {
                        final int spanCount = minSpanCount + i;

                        final int diff = Math.abs(recyclerWidth / spanCount - targetColumnWidth);

                        if (diff < bestDiff) {
                            bestSpanCount = spanCount;
                            bestDiff = diff;
                        } else if (diff > prevDiff) {
                            break;
                        }
                        prevDiff = diff;
                    }
                    result = bestSpanCount;
                }
            }
        }
        return result;
    }

    @Override
    public void onAttachedToWindow(@NonNull final RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerRef = new WeakReference<RecyclerView>(view);
        // The last computed count is the new minimum, and the result is never below it, so the
        // span count never shrinks on reattach.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(@NonNull final RecyclerView view,
            @NonNull final RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(view, recycler);

        // This clears the reference so a detached RecyclerView is not kept reachable through it.
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Listener for global layout
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener is removed first so it fires only once. Before Jelly Bean only the older
            // method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(
                    calculateSpanCount(spanCount));
        }
    }
}
