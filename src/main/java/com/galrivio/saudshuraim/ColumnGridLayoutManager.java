/*
 * Grid layout manager that, in landscape, swaps the requested column count for the one whose
 * columns come closest to the width they would have in portrait. The count passed to setSpanCount
 * is remembered apart from the count actually applied, and every recalculation starts from the
 * remembered one. While attached, the RecyclerView is held weakly; if it has no width yet, a
 * one-shot global layout listener recalculates once layout completes.
 */
package com.galrivio.saudshuraim;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Empty until attached and reset on detach, so calculateSpanCount then falls back to the
	 * requested count.
	 */
	protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
    /**
     * Last value given to the setSpanCount override, and the base for every recalculation.
     */
    protected int spanCount;

	protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		public GlobalLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		
		@Override
	    @SuppressWarnings("deprecation")
	    public final void onGlobalLayout() {
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	            // The listener removes itself first, so each registration fires only once.
	            recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        } else {
	            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	        }
			// Calls the base setSpanCount directly, so the computed count is applied without
			// replacing the remembered request.
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
		}
		
		/**
		 * A strong reference, kept only until the listener runs.
		 */
		private RecyclerView recyclerView;
	}
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	protected final int calculateSpanCount(int spanCount) {	
		RecyclerView recyclerView = this.recyclerView.get();
		if (recyclerView == null) {
			// Desired/default span count is spanCount
			return spanCount;
		}
		// Zero width means layout has not happened yet, so the requested count is used for now.
		if (recyclerView.getWidth() == 0) {
			// Get callback when layout is complete
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
				new GlobalLayoutListener(recyclerView));
			return spanCount;
		} else {
			// Can calculate
			Context context = recyclerView.getContext();
			boolean isLandscape = ScreenUtils.isLandscape(context);
			if (isLandscape) {
				// Calculate a new spanCount so the cells are best
				// to fit the smaller dimension as if in portrait mode
				int recyclerViewWidth = recyclerView.getWidth();
				// Example: portrait width 720 and spanCount 3 give an ideal width of 240; on a
				// 1280-wide view, 3 columns are 426 wide (diff 186), 4 are 320 (80), 5 are 256
				// (16) and 6 are 213 (27), so the loop stops at 6 and returns 5.
				int idealColumnWidth = ScreenUtils.getPortraitWidth(context) /* smaller dimension as if in portrait mode */
						/ spanCount;
				int priorDiff = Integer.MAX_VALUE, diff, result;
				result = spanCount;
				for (int i = 0; i < 9; i++) {
					// Test column counts from spanCount
					// up to spanCount + 8
					int columnCount = spanCount + i;
					int columnWidth = recyclerViewWidth / columnCount;
					diff = Math.abs(columnWidth - idealColumnWidth);
					// Equal differences neither replace the result nor stop the search.
					if (diff < priorDiff) {
						result = columnCount;
						priorDiff = diff;
					} else if (diff > priorDiff) {
						// Difference has started increasing, stop
						break;
					}
				}
				return result;
			} else {
				// Return portrait mode spanCount
				return spanCount;
			}
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
		// Recomputed on each attach from the remembered request, not from the count last applied.
		super.setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		this.recyclerView = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Remember what was set
		this.spanCount = spanCount;
	}	
}
