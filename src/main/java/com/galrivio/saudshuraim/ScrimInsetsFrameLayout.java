/*
 * Paints a scrim drawable over the edges covered by system window insets, such as the status and
 * navigation bars, on top of the frame's children. fitSystemWindows stores the insets and enables
 * drawing. draw then places the same drawable in four bands: top, bottom, left and right. The
 * drawable comes from the insetForeground attribute; without it nothing extra is drawn.
 */
package com.galrivio.saudshuraim;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    public interface InsetsCallback {

    }

    private Drawable statusBarScrim;
    private Rect lastInsets;
    private InsetsCallback insetsCallback;
    private Rect scrimBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (a == null) return;

        statusBarScrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // The view draws nothing of its own until fitSystemWindows switches drawing on for a
        // non-null scrim.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first so the scrim lies over them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (lastInsets != null && statusBarScrim != null) {
            int sc = canvas.save();
            // Offsetting by the scroll position keeps the bands fixed to the visible edges.
            canvas.translate(getScrollX(), getScrollY());
            // Example: at 1080x1920 with insets top 63, bottom 126, left and right 0, the bands
            // are (0,0,1080,63) and (0,1794,1080,1920), and the side bands have zero width.
            scrimBounds.set(0, 0, width, lastInsets.top);
            statusBarScrim.setBounds(scrimBounds);
            statusBarScrim.draw(canvas);
            scrimBounds.set(0, height - lastInsets.bottom, width, height);
            statusBarScrim.setBounds(scrimBounds);
            statusBarScrim.draw(canvas);
            // Side bands span only between the top and bottom bands, so no corner is painted
            // twice.
            scrimBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            statusBarScrim.setBounds(scrimBounds);
            statusBarScrim.draw(canvas);
            scrimBounds.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
            statusBarScrim.setBounds(scrimBounds);
            statusBarScrim.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so later changes to the argument do not alter the stored insets.
        lastInsets = new Rect(insets);
        setWillNotDraw(statusBarScrim == null);
        postInvalidateOnAnimation();
        // Returning true without calling super consumes the insets and applies none of them as
        // padding, so content stays under the bars, beneath the scrim.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (statusBarScrim != null) {
            // The callback lets the drawable ask this view to redraw; it is cleared again on
            // detach.
            statusBarScrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (statusBarScrim != null) {
            statusBarScrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
