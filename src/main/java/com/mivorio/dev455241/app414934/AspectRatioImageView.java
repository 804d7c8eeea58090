package com.mivorio.dev455241.app414934;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Custom ImageView that can change its measured size to fit within a certain width and/or height and
 * will maintain its aspect ratio if desired.
 */
public class AspectRatioImageView
        extends ImageView {
    // Flags indicating width and height fitting behaviour
    private final boolean fitWidth;
    private final boolean fitHeight;

    // If not -1, figure the max width and/or height from the size of a parent with the specified id
    private final int relativeToId;
    // Scaling factors to apply to the width or height when using relativeTo
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Retrieve the layout attributes
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        // The fit mode is a bit flag. Bit 1 fits the width, bit 2 fits the height, and a value of
        // 3 sets both. The default 0 sets neither, so onMeasure falls through to plain ImageView
        // measuring.
        fitWidth = (ta.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
        fitHeight = (ta.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
        // -1 means no ancestor is used. The check in onMeasure compares against this exact value.
        relativeToId = ta.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        // Both ratios default to 1. When both stay at 1, the ancestor search is skipped even if an
        // id is set.
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // If relativeToId is set and a ratio differs from 1, use the size of a parent to determine
        // the maximum width/height of the image. This scope loops up the hierarchy to find the
        // required parent and set what the max width/height should be.
        if (relativeToId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            View parent = (View) this.getParent();
            ViewGroup.LayoutParams layoutParams;

            // Loop up the hierarchy to find a parent with the required id
            while (parent != null) {
                if (parent.getId() == relativeToId) {
                    layoutParams = parent.getLayoutParams();

                    if (layoutParams != null) {
                        // A positive layout size is a fixed dimension. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those fall back to the ancestor's last
                        // measured size. Example: ancestor width 400, ratio 0.5, padding 20 gives
                        // 400 * 0.5 - 20 = 180.
                        double newWidth;
                        double newHeight;

                        // Set the new width based on the parent's or its measured width
                        newWidth = (layoutParams.width > 0 ? layoutParams.width :
                                parent.getMeasuredWidth()) * widthRatio - horizontalPadding;

                        // Set the new height based on the parent's or its measured height
                        newHeight = (layoutParams.height > 0 ? layoutParams.height :
                                parent.getMeasuredHeight()) * heightRatio - verticalPadding;

                        // Use the minimum of this measured width and the new one
                        if (newWidth > 0 && maxWidth > newWidth) {
                            // The bound can only shrink. A non-positive result is ignored, so the
                            // spec size stays the limit.
                            maxWidth = newWidth;
                        }

                        // Use the minimum of this measured height and the new one
                        if (newHeight > 0 && maxHeight > newHeight) {
                            maxHeight = newHeight;
                        }
                    }

                    // The search stops at the first ancestor with a matching id, even one without
                    // layout params. If no ancestor matches, the spec sizes are kept unchanged.
                    break;
                } else {
                    // Loop up the hierarchy (call getParent() on the current parent)
                    parent = (View) parent.getParent();
                }
            }
        }

        Drawable d = this.getDrawable();
        if (d != null) {
            if (fitWidth && fitHeight) {
                double originalWidth = d.getIntrinsicWidth();
                double originalHeight = d.getIntrinsicHeight();

                // Ensure the image has some intrinsic size before scaling
                if (originalWidth > 0 && originalHeight > 0) {
                    // Scale width and height to fit the bounds
                    double multiplier = Math.min(Math.abs(maxWidth / originalWidth),
                            Math.abs(maxHeight / originalHeight));
                    // The smaller factor keeps both sides inside the bounds. Example: a 200x100
                    // drawable in 300x300 gives min(1.5, 3) = 1.5, so 300x150. Adding 0.5 before
                    // the cast rounds to nearest. Math.abs keeps the factor positive when padding
                    // exceeds the spec size.
                    int newWidth = (int) (originalWidth * multiplier + 0.5);
                    int newHeight = (int) (originalHeight * multiplier + 0.5);

                    // EXACTLY forces ImageView to take these sizes. Padding is added back because
                    // it was subtracted from the bounds.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth + horizontalPadding,
                            MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight + verticalPadding,
                            MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // A drawable reporting no intrinsic size (-1 or 0) cannot be scaled, so
                    // default measuring is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                double originalWidth = d.getIntrinsicWidth();
                if (originalWidth > 0) {
                    // Keep the width spec, derive the height from the aspect ratio
                    int newHeight = (int) (maxWidth * d.getIntrinsicHeight() / originalWidth + 0.5);

                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight + verticalPadding,
                            MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                double originalHeight = d.getIntrinsicHeight();
                if (originalHeight > 0) {
                    // Keep the height spec, derive the width from the aspect ratio
                    int newWidth = (int) (maxHeight * d.getIntrinsicWidth() / originalHeight + 0.5);

                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth + horizontalPadding,
                            MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // don't use max sizes, just call ImageView's method
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // no drawable, just call ImageView's method
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
