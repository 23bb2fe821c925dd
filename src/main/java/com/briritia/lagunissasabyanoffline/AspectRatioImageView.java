/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic aspect ratio. The constructor
 * reads the aspect attributes once into final fields, and onMeasure uses them on every measure
 * pass. It takes padding off the offered size, may cap that space by a fraction of a chosen
 * ancestor's size, then derives the free dimension or dimensions from the drawable and hands
 * EXACTLY specs to ImageView.onMeasure. With no drawable, no adjust flag or a non-positive
 * intrinsic size, it measures with the specs it was given.
 */
package com.briritia.lagunissasabyanoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that knows how to scale itself to the correct size to maintain the image's aspect
 * ratio.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * When set, the offered width is kept and the height is derived from it. adjustHeight does the
     * reverse, and both together fit the whole image inside the available box.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Id of the ancestor whose size caps the available space; -1, the default, turns the cap off.
     */
    private final int parentId;
    /**
     * Fractions of that ancestor's width and height. Both default to 1, and if both stay 1 the
     * ancestor lookup is skipped even when parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Constructor used when the view is inflated from XML; it passes a default style of 0.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by their R.styleable.AspectRatioImageView_* indices.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectAdjust is a bit flag: 1 adjusts width, 2 adjusts height, 3 adjusts both. The default 0
        // adjusts neither.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 0x00000001) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 0x00000002) == 2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1F);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1F);
        // The TypedArray is recycled once the five values are copied into fields, so it must not
        // be read after this line.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is taken off the offered size here and added back to each computed size, so the
        // ratios apply to the content area only.
        final int horPadding = getPaddingLeft() + getPaddingRight();
        final int vertPadding = getPaddingTop() + getPaddingBottom();
        double availableWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - horPadding;
        double availableHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - vertPadding;

        // If a parentId is supplied and a width or height ratio is supplied, set the
        // maximum width or height based on the dimensions of the parent
        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // Loop up through the hierarchy until we find the view with this ID.
            View myParent = (View) getParent();
            while (myParent != null) {
                if (myParent.getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = myParent.getLayoutParams();
                    if (layoutParams != null) {
                        double parentWidth = -1;
                        double parentHeight = -1;
                        // If width ratio supplied, use it.
                        if (layoutParams.width > 0) {
                            // Parent width is fixed.
                            parentWidth = (widthRatio * layoutParams.width) - horPadding;
                        } else {
                            // Parent width is dynamic / MATCH_PARENT / WRAP_CONTENT.
                            final int parentMeasuredWidth = myParent.getMeasuredWidth();
                            // The measured size is used when the layout params hold no positive
                            // pixel size. If the ancestor has not been measured yet this is 0, the
                            // cap comes out negative and is ignored below.
                            parentWidth = (widthRatio * parentMeasuredWidth) - horPadding;
                        }
                        // If height ratio supplied, use it.
                        if (layoutParams.height > 0) {
                            // Parent height is fixed.
                            parentHeight = (heightRatio * layoutParams.height) - vertPadding;
                        } else {
                            // Parent height is dynamic / MATCH_PARENT / WRAP_CONTENT.
                            final int parentMeasuredHeight = myParent.getMeasuredHeight();
                            parentHeight = (heightRatio * parentMeasuredHeight) - vertPadding;
                        }
                        // We now have max width and height, enforce them if they're valid
                        if ((parentHeight > 0) && (availableHeight > parentHeight)) {
                            availableHeight = parentHeight;
                        }
                        // The cap only lowers the space, never raises it. With widthRatio 0.5, an
                        // ancestor width of 400 and 20 px of horizontal padding the cap is 180, so
                        // an offered 300 becomes 180 while an offered 150 stays.
                        if ((parentWidth > 0) && (availableWidth > parentWidth)) {
                            availableWidth = parentWidth;
                        }
                    }
                    // The walk stops at the first ancestor with the matching id, whether or not
                    // that ancestor had layout params.
                    break;
                }
                myParent  = (View) myParent.getParent();
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Scaling by the smaller ratio makes the image fit both ways. For example,
                    // 300x100 available and a 200x100 drawable give min(1.5, 1.0) = 1.0, so the
                    // view measures 200x100 plus padding. Math.abs keeps the scale positive when
                    // padding exceeds the offered size.
                    double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    widthSize = (int) ((intrinsicWidth * scale) + 0.5) + horPadding;
                    heightSize = (int) ((intrinsicHeight * scale) + 0.5) + vertPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else {
                    // Drawables with no intrinsic size report -1 or 0 and are measured normally.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    final double intrinsicHeight = drawable.getIntrinsicHeight();
                    // The width spec passes through unchanged and the height becomes exact: 300 px
                    // of available width with a 200x100 drawable gives 150 plus vertical padding.
                    heightSize = (int) ((availableWidth * intrinsicHeight / intrinsicWidth) + 0.5) + vertPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    final double intrinsicWidth = drawable.getIntrinsicWidth();
                    // This mirrors the width case: 100 px of available height with a 200x100
                    // drawable gives a width of 200 plus horizontal padding.
                    widthSize = (int) ((availableHeight * intrinsicWidth / intrinsicHeight) + 0.5) + horPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Without a drawable there is no ratio to keep.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
