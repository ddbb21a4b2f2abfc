package com.lannotra.murottal.abu.bakar.alshatri;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes itself to its drawable's aspect ratio along the axis or axes named by the fitMode
 * bitmask. It can also cap the available space at a fraction of a chosen ancestor's
 * size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // fitMode is a bitmask: bit 1 fits the width, bit 2 fits the height, and the value 3 sets
        // both.
        this.fitWidth = (ta.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
        this.fitHeight = (ta.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
        // The default of -1 means no ancestor is referenced, which turns off the ancestor limit in
        // onMeasure.
        this.parentId = ta.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        this.widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        this.heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int xPad = this.getPaddingLeft() + this.getPaddingRight();
        int yPad = this.getPaddingTop() + this.getPaddingBottom();
        // These limits exclude padding. The padding is added back after scaling so the content
        // area keeps the ratio.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - xPad;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - yPad;
        View parent;
        ViewGroup.LayoutParams parentLayoutParams;
        double parentWidth;
        double parentHeight;
        // Limit the available size to a fraction of the referenced ancestor's size
        if (this.parentId != -1 && (this.widthRatio != 1.0D || this.heightRatio != 1.0D)) {
            for (ViewParent ancestor = this.getParent(); ancestor instanceof View; ancestor = ancestor.getParent()) {
                parent = (View) ancestor;
                // Only the nearest ancestor with a matching id is used; the break below stops the
                // walk there.
                if (parent.getId() == this.parentId) {
                    parentLayoutParams = parent.getLayoutParams();
                    if (parentLayoutParams != null) {
                        // A positive layout size is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured size is used instead. That
                        // size is 0 before the ancestor's first measure, and the check below then skips
                        // it. Example: width 400, ratio 0.5, padding 20 gives 180.
                        if (parentLayoutParams.width > 0) {
                            parentWidth = parentLayoutParams.width * this.widthRatio - xPad;
                        } else {
                            parentWidth = parent.getMeasuredWidth() * this.widthRatio - xPad;
                        }

                        if (parentLayoutParams.height > 0) {
                            parentHeight = parentLayoutParams.height * this.heightRatio - yPad;
                        } else {
                            parentHeight = parent.getMeasuredHeight() * this.heightRatio - yPad;
                        }

                        // The ancestor limit only ever shrinks the limit from the measure spec,
                        // and never when the derived value is zero or negative.
                        if (parentWidth > 0.0D && maxWidth > parentWidth) {
                            maxWidth = parentWidth;
                        }

                        if (parentHeight > 0.0D && maxHeight > parentHeight) {
                            maxHeight = parentHeight;
                        }
                    }
                    break;
                }
            }
        }

        Drawable d = this.getDrawable();
        // With no drawable there is no ratio to keep, so the default measurement applies.
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            double intrinsicWidth;
            double intrinsicHeight;
            if (this.fitWidth && this.fitHeight) {
                intrinsicWidth = d.getIntrinsicWidth();
                intrinsicHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size, such as colors, report -1. They fall back
                // to the default measurement.
                if (intrinsicWidth <= 0.0D || intrinsicHeight <= 0.0D) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // The smaller scale keeps the whole image inside both limits. Example: limits
                // 300x200 with a 200x100 drawable give scales 1.5 and 2. Scale 1.5 yields 300x150
                // plus padding.
                double scaleW = Math.abs(maxWidth / intrinsicWidth);
                double scaleH = Math.abs(maxHeight / intrinsicHeight);
                double scale = Math.min(scaleW, scaleH);
                // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
                // values.
                int w = (int) (intrinsicWidth * scale + 0.5D) + xPad;
                int h = (int) (intrinsicHeight * scale + 0.5D) + yPad;
                // EXACTLY, so the parent gets exactly this size.
                super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            } else if (this.fitWidth) {
                intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth <= 0.0D) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                intrinsicHeight = d.getIntrinsicHeight();
                // Example: maxWidth 300 with a 200x100 drawable gives h = 150 + yPad. The width
                // spec passes through unchanged.
                int h = (int) (maxWidth * intrinsicHeight / intrinsicWidth + 0.5D) + yPad;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            } else if (this.fitHeight) {
                intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight <= 0.0D) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                intrinsicWidth = d.getIntrinsicWidth();
                int w = (int) (maxHeight * intrinsicWidth / intrinsicHeight + 0.5D) + xPad;
                super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

    }
}
