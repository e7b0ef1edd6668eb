/*
 * Stand-in for the support library's GridLayoutManager: a LinearLayoutManager that keeps the
 * number of columns (spans) it was given.
 */
package android.support.v7.widget;

import android.content.Context;

/**
 * Items stay in one column whatever the span count, unlike the support library, which fills
 * spanCount columns.
 */
public class GridLayoutManager extends LinearLayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanCount(int spanCount) {
        if (spanCount == this.spanCount) {
            return;
        }
        this.spanCount = spanCount;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }
}
