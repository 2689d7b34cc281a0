/*
 * Sizes an ImageView from its drawable's proportions, after first shrinking the space it has to a
 * fraction of a chosen ancestor's size. The constructor reads a mode bit mask, an ancestor id and
 * two ratios from styled attributes once. onMeasure clamps the space from the measure specs
 * against that ancestor, then picks a sizing rule by the mode bits. Each rule ends in
 * super.onMeasure with exact specs, or with the original specs when there is no drawable, no
 * usable intrinsic size or no mode bit.
 */
package com.mivorio.dev616728.app618328;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * This is an ImageView that's size is driven by the ratio between the width/height
 * of the image, or by the ratio of its width/height to a specific view it's in a parent hierarchy.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Bit values tested against the mode attribute; a mode of 3 sets both bits, which scales the
     * image uniformly.
     */
    private static final int MODE_RATIO_WIDTH = 1;
    private static final int MODE_RATIO_HEIGHT = 2;
    private static final int NO_TARGET_VIEW = -1;
    /**
     * A ratio equal to this value counts as unset, so the ancestor clamp in onMeasure runs only
     * when at least one ratio differs from 1.0.
     */
    private static final float NO_RATIO = 1.0F;

    private final boolean ratioFromWidth;
    private final boolean ratioFromHeight;
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Read by styleable index: 0 is the mode mask, 1 the height ratio, 2 the ancestor id and 3
        // the width ratio. The array is recycled right after reading, so it must not be used
        // outside the constructor.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        ratioFromWidth = (styledAttributes.getInt(0, 0) & MODE_RATIO_WIDTH) == MODE_RATIO_WIDTH;
        ratioFromHeight = (styledAttributes.getInt(0, 0) & MODE_RATIO_HEIGHT) == MODE_RATIO_HEIGHT;
        targetViewId = styledAttributes.getResourceId(2, NO_TARGET_VIEW);
        widthRatio = styledAttributes.getFloat(3, NO_RATIO);
        heightRatio = styledAttributes.getFloat(1, NO_RATIO);
        styledAttributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        MeasureSpec.getMode(widthMeasureSpec);
        MeasureSpec.getMode(heightMeasureSpec);
        MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);

        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();
        double viewWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double viewHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        if (targetViewId != NO_TARGET_VIEW) {
            if (widthRatio != NO_RATIO || heightRatio != NO_RATIO) {
                // Walks up from the direct parent and stops at the first ancestor whose id
                // matches, or at the window's root. Only that ancestor limits the size.
                for (View v = (getParent() instanceof View) ? (View) getParent() : null; v != null; v = (v.getParent() instanceof View) ? (View) v.getParent() : null) {
                    if (v.getId() == targetViewId) {
                        ViewGroup.LayoutParams lp = v.getLayoutParams();
                        if (lp != null) {
                            // Uses the ancestor's fixed layout size when positive; for
                            // match_parent or wrap_content it falls back to the ancestor's latest
                            // measured size. Example: width 600, ratio 0.5 and padding 20 give
                            // 280.
                            double targetWidth = (((lp.width > 0) ? lp.width : v.getMeasuredWidth()) * widthRatio) - paddingH;

                            double targetHeight;
                            if (lp.height > 0) {
                                targetHeight = (lp.height * heightRatio) - paddingV;
                            }
                            else {
                                targetHeight = (v.getMeasuredHeight() * heightRatio) - paddingV;
                            }

                            // Only shrinks: with 380 available and a target of 280 the width
                            // becomes 280, while a non-positive target leaves the spec size alone.
                            if (targetWidth > 0 && viewWidth > targetWidth) {
                                viewWidth = targetWidth;
                            }

                            if (targetHeight > 0 && viewHeight > targetHeight) {
                                viewHeight = targetHeight;
                            }
                        }
                        break;
                    }
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (ratioFromWidth && ratioFromHeight) {
                //Both the image's width & height are interesting so we preserve aspect ratio (scale uniformly)

                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so this guard falls back to the
                // default measure instead of scaling by a zero or negative size.
                if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
                    // The smaller factor makes the image fit both ways: 280 by 500 of space and a
                    // 100 by 50 image give min(2.8, 10) = 2.8, measuring 280 by 140 plus padding.
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    double scale = Math.min(Math.abs(viewWidth / intrinsicWidth), Math.abs(viewHeight / intrinsicHeight));

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (scale * intrinsicWidth + 0.5f) + paddingH, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (scale * intrinsicHeight + 0.5f) + paddingV, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (ratioFromWidth) {
                //Only the image's width is interesting, so the image determines the height
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // Height follows the width: 280 wide and a 100 by 50 image give 140 plus
                    // vertical padding. The width spec passed to super is the original, so the
                    // ancestor clamp only changes the computed height.
                    int newHeight = (int) ((viewWidth * intrinsicHeight / intrinsicWidth) + 0.5) + paddingV;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (ratioFromHeight) {
                //Only the image's height is interesting, so the image determines the width

                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // Width follows the height: 200 high and a 100 by 50 image give 400 plus
                    // horizontal padding. The original height spec is passed through unchanged.
                    int newWidth = (int) ((viewHeight * intrinsicWidth / intrinsicHeight) + 0.5) + paddingH;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
