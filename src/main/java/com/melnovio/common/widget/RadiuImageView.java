/*
 * ImageView that clips its drawing to a rounded rectangle whose four corner radii come from
 * RoundCornerImageView attributes. readAttributes fills the radii and onLayout caches the view
 * size. onDraw builds the clip path from both before letting the image draw.
 */
package com.melnovio.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.melnovio.common.R;

public class RadiuImageView extends AppCompatImageView {
    public RadiuImageView(Context context) {
        this(context, null);
        readAttributes(context, null);
    }

    public RadiuImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
        readAttributes(context, attributeSet);
    }

    public RadiuImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        readAttributes(context, attributeSet);
    }


    private int leftTopRadius;
    private int rightTopRadius;
    private int leftBottomRadius;
    private int rightBottomRadius;
    private int radius;
    private int defaultRadius = 0;

    /**
     * getDimensionPixelOffset converts each dimension to whole pixels. Any corner left at 0,
     * whether unset or set to 0, takes the shared radius, so radius 8 with only left_top set to 12
     * gives corners of 12, 8, 8 and 8.
     */
    private void readAttributes(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.RoundCornerImageView);
        radius = typedArray.getDimensionPixelOffset(R.styleable.RoundCornerImageView_radius, defaultRadius);
        leftTopRadius = typedArray.getDimensionPixelOffset(R.styleable.RoundCornerImageView_left_top_radius, defaultRadius);
        rightTopRadius = typedArray.getDimensionPixelOffset(R.styleable.RoundCornerImageView_right_top_radius, defaultRadius);
        rightBottomRadius = typedArray.getDimensionPixelOffset(R.styleable.RoundCornerImageView_right_bottom_radius, defaultRadius);
        leftBottomRadius = typedArray.getDimensionPixelOffset(R.styleable.RoundCornerImageView_left_bottom_radius, defaultRadius);
        if (defaultRadius == leftTopRadius) {
            leftTopRadius = radius;
        }
        if (defaultRadius == rightTopRadius) {
            rightTopRadius = radius;
        }
        if (defaultRadius == rightBottomRadius) {
            rightBottomRadius = radius;
        }
        if (defaultRadius == leftBottomRadius) {
            leftBottomRadius = radius;
        }
        typedArray.recycle();
    }

    private float viewWidth;
    private float viewHeight;

    @Override
    protected void onDraw(Canvas canvas) {
        // Clipping needs room for both corners on each edge: ws is the larger left radius plus the
        // larger right one, and hs is the larger top plus the larger bottom. Radii of 20 top-left,
        // 30 top-right, 10 bottom-left and 40 bottom-right give ws 60 and hs 70. A smaller view is
        // drawn unclipped.
        int ws = Math.max(leftTopRadius, leftBottomRadius) + Math.max(rightTopRadius, rightBottomRadius);
        int hs = Math.max(leftTopRadius, rightTopRadius) + Math.max(leftBottomRadius, rightBottomRadius);
        if (viewWidth >= ws && viewHeight > hs) {
            Path path = new Path();
            // Traced clockwise from the top-left, each corner is a quadratic curve that uses the
            // rectangle's corner as its control point.
            path.moveTo(leftTopRadius, 0);
            path.lineTo(viewWidth - rightTopRadius, 0);
            path.quadTo(viewWidth, 0, viewWidth, rightTopRadius);
            path.lineTo(viewWidth, viewHeight - rightBottomRadius);
            path.quadTo(viewWidth, viewHeight, viewWidth - rightBottomRadius, viewHeight);
            path.lineTo(leftBottomRadius, viewHeight);
            path.quadTo(0, viewHeight, 0, viewHeight - leftBottomRadius);
            path.lineTo(0, leftTopRadius);
            path.quadTo(0, 0, leftTopRadius, 0);
            // Clipping before super.onDraw confines the image to the path.
            canvas.clipPath(path);
        }

        super.onDraw(canvas);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // These are cached for onDraw; both are 0 before the first layout, which fails the height
        // check and leaves drawing unclipped.
        viewWidth = getWidth();
        viewHeight = getHeight();
    }


}
