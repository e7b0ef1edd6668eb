/*
 * Measures an ImageView so its drawable keeps its intrinsic aspect ratio, with the option of
 * capping it at a fraction of a chosen ancestor's size. The constructor reads the XML attributes
 * once into final fields. onMeasure takes the space the parent allows, minus padding, and shrinks
 * it to the ancestor cap when one is configured. It then turns the drawable's ratio into EXACTLY
 * specs for ImageView's own measurement, or passes the original specs through unchanged.
 */
package com.galrivio.saudshuraim;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Values come from the layout attributes or from defStyle; the TypedArray is recycled once
        // all five values have been read.
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // fitMode is a flag set: bit 1 fits the width, bit 2 fits the height
        fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) != 0;
        fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) != 0;
        // NO_ID means no ancestor cap. The cap is applied only when this id is set and at least one
        // ratio differs from 1.0.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, NO_ID);
        // A ratio scales the ancestor's size, so 0.5 caps this view at half the ancestor's width
        // or height.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingH = getPaddingLeft() + getPaddingRight();
        final int paddingV = getPaddingTop() + getPaddingBottom();

        // Content space inside the spec, e.g. a 400 px spec with 16 px padding on each side leaves
        // 368.
        double maxWidth = widthSpecSize - paddingH;
        double maxHeight = heightSpecSize - paddingV;

        // Limit the size to a fraction of the ancestor view with the configured id
        if(parentId != NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View) getParent();
            // Walks up the ancestors until the id matches; a parent that is not a View ends the
            // walk with no cap.
            while(parent != null) {
                if(parent.getId() == parentId) {
                    double pw = -1.0;
                    double ph = -1.0;
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if(lp != null) {
                        // A positive layout width is a fixed size and is preferred; MATCH_PARENT
                        // and WRAP_CONTENT are negative, so the measured width is used instead,
                        // and it can still be 0 before the ancestor has been measured.
                        if(lp.width > 0) {
                            pw = lp.width;
                        } else {
                            pw = parent.getMeasuredWidth();
                        }
                        // Example: ancestor 1000 px wide, widthRatio 0.5, padding 32 gives 468,
                        // which replaces a larger maxWidth such as 600.
                        pw = pw * widthRatio - paddingH;
                        if(lp.height > 0) {
                            ph = lp.height;
                        } else {
                            ph = parent.getMeasuredHeight();
                        }
                        ph = ph * heightRatio - paddingV;

                        // A cap of zero or less is ignored, so an unmeasured ancestor does not
                        // collapse this view.
                        if(pw > 0) {
                            maxWidth = (maxWidth > pw) ? pw : maxWidth;
                        }
                        if(ph > 0) {
                            maxHeight = (maxHeight > ph) ? ph : maxHeight;
                        }
                    }
                    break;
                } else {
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                }
            }
        }

        Drawable d = getDrawable();
        if(d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (fitWidth && fitHeight) {
            double drawableWidth = d.getIntrinsicWidth();
            double drawableHeight = d.getIntrinsicHeight();
            // A drawable without an intrinsic size, such as a plain color, reports -1, so the
            // default measurement is used.
            if(drawableWidth <= 0 || drawableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // The smaller scale makes the drawable fit both limits. Example: drawable 200x100,
                // limits 468x300, scales 2.34 and 3.0, min 2.34, result 468x234; the + 0.5 rounds
                // to the nearest pixel.
                final double min = Math.min(Math.abs(maxWidth / drawableWidth),
                        Math.abs(maxHeight / drawableHeight));
                final int newWidth = (int) (drawableWidth * min + 0.5);
                final int newHeight = (int) (drawableHeight * min + 0.5);

                super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + paddingH, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(newHeight + paddingV, MeasureSpec.EXACTLY));
            }
        } else if (fitWidth) {
            final double drawableWidth = d.getIntrinsicWidth();
            if(drawableWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                final double drawableHeight = d.getIntrinsicHeight();
                // Example: maxWidth 468 and a 200x100 drawable give a height of 234 before padding
                // is added; the width spec is passed on unchanged.
                final double newHeight = maxWidth * drawableHeight / drawableWidth;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (newHeight + 0.5) + paddingV, MeasureSpec.EXACTLY));
            }
        } else if (fitHeight) {
            final double drawableHeight = d.getIntrinsicHeight();
            if(drawableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                final double drawableWidth = d.getIntrinsicWidth();
                // Mirrors the width case: the width follows from maxHeight, and the height spec is
                // kept.
                final double newWidth = maxHeight * drawableWidth / drawableHeight;
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (newWidth + 0.5) + paddingH, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
