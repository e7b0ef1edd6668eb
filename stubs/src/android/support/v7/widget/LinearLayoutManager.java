/*
 * Stand-in for the support library's LinearLayoutManager: reads and sets the scroll position of
 * the RecyclerView it is set on, whose item views are its children in adapter order.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    private int pendingScrollPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    /** Position of the first item whose view lies wholly inside the visible area, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView view = recyclerView;
        if (view == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = view.getScrollY() + view.getPaddingTop();
        int bottom = view.getScrollY() + view.getHeight() - view.getPaddingBottom();
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom && child.getHeight() > 0) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Scrolls so that the item at position is at the top, as far as the content allows. Before
     * the items are laid out, the position is kept and applied at the next layout.
     */
    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        RecyclerView view = recyclerView;
        if (view != null) {
            if (view.isLaidOut() && !view.isLayoutRequested()) {
                onLayoutChildren(view);
            } else {
                view.requestLayout();
            }
        }
    }

    /**
     * Unlike the support library's, this method places no children, since LinearLayout has already
     * laid them out; it only applies a pending scrollToPosition.
     */
    @Override
    void onLayoutChildren(RecyclerView view) {
        int position = pendingScrollPosition;
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        pendingScrollPosition = RecyclerView.NO_POSITION;
        if (position < 0 || position >= view.getChildCount()) {
            return;
        }
        View last = view.getChildAt(view.getChildCount() - 1);
        int maxScroll = Math.max(0, last.getBottom() + view.getPaddingBottom() - view.getHeight());
        int target = view.getChildAt(position).getTop() - view.getPaddingTop();
        view.scrollTo(0, Math.max(0, Math.min(target, maxScroll)));
    }
}
