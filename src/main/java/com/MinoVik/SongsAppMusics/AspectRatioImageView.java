/*
 * Custom ImageView whose onMeasure rewrites the measure specs it passes to ImageView, so the
 * view's box follows the drawable's intrinsic proportions. The constructor reads an adjust bit
 * mask, an ancestor id and two scale factors from XML attributes once, into final fields. At
 * measure time, padding is first removed from the available size. That size may then be capped by
 * a chosen ancestor's size times the ratios. Finally, one or both sides are derived from the
 * drawable and handed to super as EXACTLY specs with padding added back.
 */
package com.MinoVik.SongsAppMusics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 *
 * Adjusts the bounds of this view based on the image's aspect ratio, optionally
 * constrained by the size of an ancestor view scaled by the configured ratios.
 *
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Set when bit 1 of adjust is on. Alone, it makes height follow the width.
     */
    private final boolean widthAdjust;
    /**
     * Set when bit 2 of adjust is on. Alone, it makes width follow the height; with widthAdjust as
     * well, the drawable is scaled to fit inside both limits.
     */
    private final boolean heightAdjust;
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Resource id of the ancestor to cap against, or -1 when ratioView is absent, which disables
     * the cap.
     */
    private final int ratioViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is read as a bit mask. Value 3 sets both flags; the default 0 sets neither, so
        // onMeasure then behaves like a plain ImageView.
        widthAdjust = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        heightAdjust = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        ratioViewId = array.getResourceId(R.styleable.AspectRatioImageView_ratioView, -1);
        // Both ratios default to 1. When both stay 1, the ancestor cap is skipped even if
        // ratioView is set.
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // The TypedArray is recycled only after every value has been copied into a field.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        double newWidthSize;
        double newHeightSize;

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Sizes are taken from the spec whatever its mode. Padding is removed here and added back
        // when the new specs are built.
        newWidthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        newHeightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // if a ratio view is specified, constrain the bounds of this view
        // to that view's size scaled by the ratios
        if (ratioViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            View parent;
            // Walks up the parents until one that is not a View ends the loop with null. Only the
            // first ancestor whose id matches is used.
            for (parent = (View)getParent(); parent != null; parent = parent.getParent() instanceof View ? (View)parent.getParent() : null) {
                if (parent.getId() == ratioViewId) {
                    // LayoutParams for sole purpose of retrieving max dimensions
                    ViewGroup.LayoutParams lParams = parent.getLayoutParams();
                    if (lParams != null) {
                        double maxWidth = -1;
                        double maxHeight = -1;
                        // A positive fixed layout width wins. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so they fall back to the measured width, which is 0 before the
                        // ancestor has been measured. Example: a width of 400, widthRatio 0.5 and
                        // padding 20 give a cap of 180.
                        if (lParams.width > 0) {
                            maxWidth = (lParams.width * widthRatio) - paddingWidth;
                        } else {
                            maxWidth = (parent.getMeasuredWidth() * widthRatio) - paddingWidth;
                        }
                        if (lParams.height > 0) {
                            maxHeight = (lParams.height * heightRatio) - paddingHeight;
                        } else {
                            maxHeight = (parent.getMeasuredHeight() * heightRatio) - paddingHeight;
                        }
                        // The cap only ever shrinks the size. A cap of 0 or below, such as one
                        // from an unmeasured ancestor, is ignored.
                        if (maxWidth > 0 && newWidthSize > maxWidth) {
                            newWidthSize = maxWidth;
                        }
                        if (maxHeight > 0 && newHeightSize > maxHeight) {
                            newHeightSize = maxHeight;
                        }
                    }
                    // Stops at the first match, so an outer ancestor with the same id is never
                    // consulted.
                    break;
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (widthAdjust && heightAdjust) {
                // adjust width and height based on size of drawable
                double iWidth = d.getIntrinsicWidth();
                double iHeight = d.getIntrinsicHeight();
                // Drawables without a natural size report non-positive intrinsic dimensions, so
                // both sides must be positive before dividing by them.
                if (iWidth > 0 && iHeight > 0) {
                    // The smaller ratio keeps both sides inside the space. Example: a 300x200
                    // space and a 600x300 drawable give min(0.5, 0.667) = 0.5, so the result is
                    // 300x150 before padding.
                    double scale = Math.min(Math.abs(newWidthSize / iWidth), Math.abs(newHeightSize / iHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                    // back because specs include it.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(iWidth * scale + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(iHeight * scale + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    // drawable does not have both width
                    // and height, leave measureSpecs alone
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthAdjust) {
                // adjust height based on width
                double iWidth = d.getIntrinsicWidth();
                if (iWidth > 0) {
                    double iHeight = d.getIntrinsicHeight();
                    // Height follows width in the drawable's proportions; the width spec passes
                    // through unchanged. Example: a width of 300 with a 600x300 drawable gives a
                    // height of 150.
                    double newHeight = (newWidthSize * iHeight) / iWidth;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(newHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    // drawable does not have width, leave
                    // measureSpecs alone
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightAdjust) {
                // adjust width based on height
                double iHeight = d.getIntrinsicHeight();
                if (iHeight > 0) {
                    double iWidth = d.getIntrinsicWidth();
                    // Mirror of the width case: width follows height, and the height spec is kept.
                    // Example: a height of 200 with a 600x300 drawable gives a width of 400.
                    double newWidth = (newHeightSize * iWidth) / iHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    // drawable does not have height, leave
                    // measureSpecs alone
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // No adjust bits are set, so the view measures as a normal ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // no drawable, leave as is
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
