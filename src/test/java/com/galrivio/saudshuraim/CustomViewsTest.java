/*
 * Measures, lays out and draws the project's custom views under Robolectric and checks the numbers
 * they produce. AspectRatioImageView is measured against a 200x100 drawable under each fit mode
 * and under a cap taken from a named ancestor. The three ScrimInsets layouts are fed system window
 * insets and drawn into a bitmap to find the scrim bands. ScrollingTextView is checked for keeping
 * focus, and ColumnGridLayoutManager for the span count it picks when its RecyclerView is attached
 * in each orientation.
 */
package com.galrivio.saudshuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * A resumed Activity gives the views a context, and a window for the tests that call
     * setContentView.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView imageView(String fitMode, String widthRatio, String heightRatio) {
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, fitMode);
        // The ratio attributes are added only with a width ratio; parentId names the ancestor the
        // ratios are taken from.
        if (widthRatio != null) {
            b.addAttribute(R.attr.parentId, "@android:id/widget_frame")
                    .addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, b.build());
        // A 200x100 drawable gives the view a 2:1 intrinsic ratio for every case below.
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        view.setImageDrawable(d);
        return view;
    }

    private static int[] measure(View view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewFitsTheFlaggedAxes() {
        int w300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int h50 = MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY);
        int atMost400 = MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST);
        int atMost1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // 200x100 drawable: width 300 gives height 150, height 50 gives width 100, both fit 400x400
        assertEquals("[300, 150]", Arrays.toString(measure(imageView("width", null, null), w300, atMost1000)));
        assertEquals("[100, 50]", Arrays.toString(measure(imageView("height", null, null), atMost1000, h50)));
        // Width 400 gives height 200, which fits the 400 limit, so the width decides.
        assertEquals("[400, 200]",
                Arrays.toString(measure(imageView("width|height", null, null), atMost400, atMost400)));
    }

    @Test
    public void aspectRatioImageViewIsCappedAtAFractionOfTheNamedAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.widget_frame);
        // The ancestor is never measured or laid out; only these layout params carry the 600x400
        // size the fractions apply to.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, 400));
        // An extra frame in between, so the named view is found beyond the direct parent.
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        AspectRatioImageView view = imageView("width|height", "0.5", "0.3");
        middle.addView(view);
        int atMost1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // capped at 300x120: the 200x100 drawable scales by 1.2
        assertEquals("[240, 120]", Arrays.toString(measure(view, atMost1000, atMost1000)));

        // in a window with no such ancestor, the spec sizes stay the limit
        AspectRatioImageView unnamed = imageView("width|height", "0.5", "0.3");
        activity.setContentView(unnamed);
        // Width 1000 gives height 500 at the 2:1 ratio, inside the 1000 limit.
        assertEquals("[1000, 500]", Arrays.toString(measure(unnamed, atMost1000, atMost1000)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimInsetsLayoutsTakeTheInsetsAndPaintTheScrim() {
        AttributeSet scrim = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(activity, scrim);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(activity, scrim);
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(activity, scrim);
        // A layout with no insetForeground, to compare against the three that have one.
        ScrimInsetsFrameLayout bare = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet().build());
        Rect insets = new Rect(0, 10, 0, 20);
        for (View v : new View[] {frame, linear, relative, bare}) {
            // None of the four draws before insets arrive.
            assertTrue(v.willNotDraw());
        }
        // The scrim layouts return true, consuming the insets.
        assertTrue(frame.fitSystemWindows(insets));
        assertTrue(linear.fitSystemWindows(insets));
        assertTrue(relative.fitSystemWindows(insets));
        bare.fitSystemWindows(insets);
        assertFalse(frame.willNotDraw());
        assertFalse(linear.willNotDraw());
        assertFalse(relative.willNotDraw());
        // Without a scrim colour, the bare layout still does not draw after taking the insets.
        assertTrue(bare.willNotDraw());

        insets.set(0, 0, 0, 0); // the layout keeps its own copy
        // With 10 px of top inset and 20 px of bottom inset on a 100 px frame, rows 0 to 9 and 80
        // to 99 hold the scrim. So y 5 and y 90 are red, while y 50 and y 75 stay transparent.
        frame.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(0, bitmap.getPixel(50, 50));
        assertEquals(Color.RED, bitmap.getPixel(50, 90));
        assertEquals(0, bitmap.getPixel(50, 75));
    }

    @Test
    public void scrollingTextViewStaysFocused() {
        ScrollingTextView view = new ScrollingTextView(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(view);
        // Losing window focus still leaves the view reporting itself focused.
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }

    private RecyclerView grid() {
        RecyclerView recycler = new RecyclerView(activity);
        // 3 is the span count the manager is given, and the base for any change it makes.
        recycler.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        return recycler;
    }

    private int spanCountOnAttach(RecyclerView recycler) {
        activity.setContentView(recycler);
        // Running the main looper lets the RecyclerView be measured and laid out, so it has a
        // width when the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recycler.getWidth() > 0);
        return ((ColumnGridLayoutManager) recycler.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    public void columnGridLayoutManagerAddsColumnsInLandscape() {
        // the portrait width 720 gives 240-pixel columns for 3 spans; 1280 / 5 = 256 is closest
        RecyclerView recycler = grid();
        assertEquals(5, spanCountOnAttach(recycler));
        // attached again, it counts from the 3 it was given, not from the 5 it chose
        activity.setContentView(new View(activity));
        assertEquals(5, spanCountOnAttach(recycler));
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp-port-mdpi")
    public void columnGridLayoutManagerKeepsItsSpanCountInPortrait() {
        // In portrait the given 3 spans are kept.
        assertEquals(3, spanCountOnAttach(grid()));
    }
}
