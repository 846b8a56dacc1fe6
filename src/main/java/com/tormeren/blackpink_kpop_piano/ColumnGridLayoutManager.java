package com.tormeren.blackpink_kpop_piano;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Raises the span count so that column width comes closest to the target width from
 * ColumnSettings.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * This is a weak reference so the manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Mirrors the span count last set, and is kept in sync by the setSpanCount override.
     */
    protected int spanCount;
    /**
     * The span count given to the constructor; each computation starts from it, so a raised count
     * is not raised again when the list is attached anew.
     */
    protected final int initialSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
        this.initialSpanCount = spanCount;
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return spanCount;
        // If the layout size isn't set, register a listener to compute span
        // count later.
        else if (recyclerView.getWidth() == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));

            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (ColumnSettings.hasTargetWidth(context)) {
            // Pick the span count whose column width is closest to the target column width.
            int rvWidth = recyclerView.getWidth();
            // Example: a target of 1200 with span 3 gives 400 per column. For a width of 1080,
            // span 3 gives 360 (off by 40), and span 4 gives 270 (off by 130), so the search stops
            // and 3 is kept.
            int targetColumnWidth = ColumnSettings.getTargetWidth(context) / spanCount;
            int bestSpanCount = spanCount;
            int targetRemainder = Integer.MAX_VALUE;
            int checkTargetRemainder = Integer.MAX_VALUE;
            // Only counts from spanCount up to spanCount + 8 are tried, and never fewer columns.
            for (int n = 0; n < 9; n++) {
                int checkSpanCount = spanCount + n;
                // number of pixels off perfect size
                int remainder = Math.abs((rvWidth / checkSpanCount) -
                        targetColumnWidth);
                if (remainder < targetRemainder) {
                    bestSpanCount = checkSpanCount;
                    targetRemainder = remainder;
                }
                // Stop searching when the span count is too high.
                else if (remainder > checkTargetRemainder) {
                    break;
                }
                checkTargetRemainder = remainder;
            }
            return bestSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    final protected class SpanUpdateListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
            // older name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself, so it runs once per registration.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager =
                    (GridLayoutManager) this.recyclerView.getLayoutManager();

            // This runs after layout, so the width is non-zero and the computation starts from the
            // initial span count.
            layoutManager.setSpanCount(computeSpanCount(initialSpanCount));
        }
    }
}
