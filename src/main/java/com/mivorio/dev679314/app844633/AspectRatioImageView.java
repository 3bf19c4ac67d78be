/*
 * Sizes an ImageView from its drawable's proportions, optionally capped by a fraction of a chosen
 * ancestor's size. The constructor reads five styled attributes once into final fields, and
 * onMeasure uses them on every layout pass. Padding is taken off the offered size first, the
 * ancestor cap is applied, and then one of three modes (width-driven, height-driven or
 * fit-inside-both) turns the drawable's intrinsic ratio into new measure specs. The mode depends
 * on the drawable: when it is absent or has no intrinsic size, measuring is left to ImageView.
 */
package com.mivorio.dev679314.app844633;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView
extends ImageView
{
    private final boolean useHeightRatio;
    private final boolean useWidthRatio;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int aspectRatioPriority = a.getInt(R.styleable.AspectRatioImageView_aspectRatioPriority, 0);
        // Bit 0x1 selects width-driven and bit 0x2 height-driven sizing, so a value of 3 fits the
        // drawable inside both limits. The default 0 leaves measuring to ImageView.
        useWidthRatio = (aspectRatioPriority & 0x1) == 1;
        useHeightRatio = (aspectRatioPriority & 0x2) == 2;
        // A value of -1 means no ancestor is looked up, so the cap in onMeasure is skipped.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        // Both ratios are fractions of the ancestor's size and default to 1.0. When both stay at
        // 1.0 the cap is skipped even if an ancestor id is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        // These are content sizes. Padding is added back before super.onMeasure, so the specs
        // passed on cover the whole view.
        double finalWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double finalHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        if ((parentViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
        {
            // Limit the size to a fraction of the ancestor view with the configured id
            View parent = null;
            ViewParent nextParent = getParent();
            do
            {
                // The walk ends at the window root, which is not a View.
                parent = nextParent instanceof View ? (View) nextParent : null;
                if (parent != null)
                {
                    if (parent.getId() == parentViewId)
                    {
                        ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
                        if (parentLayoutParams != null)
                        {
                            // A positive layout width is a fixed pixel size. MATCH_PARENT and
                            // WRAP_CONTENT are negative, so the ancestor's last measured size is
                            // used instead. Before the ancestor's first measure that size is 0,
                            // which makes the max non-positive and skips the cap.
                            int parentWidth = parentLayoutParams.width > 0 ? parentLayoutParams.width : parent.getMeasuredWidth();
                            int parentHeight = parentLayoutParams.height > 0 ? parentLayoutParams.height : parent.getMeasuredHeight();
                            // For example, an ancestor 400 wide with widthRatio 0.5 and 20 of
                            // horizontal padding gives maxWidth 180.
                            double maxWidth = (parentWidth * widthRatio) - hPadding;
                            double maxHeight = (parentHeight * heightRatio) - vPadding;
                            if ((maxWidth > 0) && (finalWidth > maxWidth))
                            {
                                finalWidth = maxWidth;
                            }
                            if ((maxHeight > 0) && (finalHeight > maxHeight))
                            {
                                finalHeight = maxHeight;
                            }
                        }
                        // The walk stops at the first ancestor with a matching id, whether or not
                        // it had layout params.
                        break;
                    }
                    nextParent = parent.getParent();
                    continue;
                }
                // Reaching a non-View parent means no ancestor matched, so the sizes stay
                // uncapped.
                break;
            } while (true);
        }
        Drawable d = getDrawable();
        if (d != null)
        {
            if (useWidthRatio && useHeightRatio)
            {
                // Inside this branch these names hold the drawable's intrinsic size, not the
                // configured ratio fields.
                double widthRatio = d.getIntrinsicWidth();
                double heightRatio = d.getIntrinsicHeight();
                if (widthRatio > 0 && heightRatio > 0)
                {
                    // For example, content 300x300 and a 200x100 drawable give scales 1.5 and 3.
                    // The smaller scale, 1.5, yields 300x150, so the image fits both limits.
                    // Math.abs keeps a scale non-negative when padding exceeds the spec size.
                    double scaleWidth = Math.abs(finalWidth / widthRatio);
                    double scaleHeight = Math.abs(finalHeight / heightRatio);
                    final double ratio = Math.min(scaleWidth, scaleHeight);
                    // Adding 0.5 before the int cast rounds these non-negative sizes to the
                    // nearest pixel.
                    int w = (int) (ratio * widthRatio + 0.5) + hPadding;
                    int h = (int) (ratio * heightRatio + 0.5) + vPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                }
                else
                {
                    // Drawables report -1 when they have no intrinsic size, and then no ratio can
                    // be taken.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (useWidthRatio)
            {
                double ratio = d.getIntrinsicWidth();
                if (ratio > 0)
                {
                    // For example, a width of 300 and a 200x100 drawable give a height of 150,
                    // forced as EXACTLY.
                    double h = finalWidth * d.getIntrinsicHeight() / ratio;
                    // The width keeps its mode but takes the capped size that the height follows.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) Math.round(finalWidth) + hPadding, widthMode), MeasureSpec.makeMeasureSpec((int) (h + 0.5) + vPadding, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (useHeightRatio)
            {
                double ratio = d.getIntrinsicHeight();
                if (ratio > 0)
                {
                    double w = finalHeight * d.getIntrinsicWidth() / ratio;
                    // This mirrors the width case: the height keeps its mode and the width
                    // follows. For example, a height of 150 with a 200x100 drawable gives a width
                    // of 300.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + hPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) Math.round(finalHeight) + vPadding, heightMode));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
