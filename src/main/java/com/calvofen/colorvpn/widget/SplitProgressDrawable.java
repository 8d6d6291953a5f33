/*
 * Draws a horizontal bar split at a fraction of its width, with the left part in one colour and
 * the right part in another, both trimmed to a rounded rectangle. The three paths are rebuilt when
 * the bounds, progress or corner radius change, so draw only replays the cached paths with the two
 * paints. setColors, setProgress and setCornerRadius each call invalidateSelf so the host redraws
 * the bar.
 */
package com.calvofen.colorvpn.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SplitProgressDrawable extends Drawable {

    /**
     * leftPath and rightPath hold the two filled halves and clipPath holds the rounded outline
     * that trims them; all three are reset and reused instead of being allocated on each draw.
     */
    private final Path leftPath = new Path();
    private final Path clipPath = new Path();
    private final Path rightPath = new Path();

    private float progress;
    /**
     * Copy of the last bounds passed to onBoundsChange, so setProgress and setCornerRadius can
     * rebuild the paths without being given new bounds.
     */
    private final Rect bounds = new Rect();
    /**
     * Corner radius in pixels, used for both the x and y radius of all four corners.
     */
    private int radius = 0;

    private final Paint leftPaint;
    private final Paint rightPaint;

    public SplitProgressDrawable() {
        this.leftPaint = this.createPaint();
        this.rightPaint = this.createPaint();
    }

    private void updatePaths(Rect bounds, float progress) {
        // A zero-width area clears both halves so that nothing gets filled.
        if (bounds.left == bounds.right) {
            this.leftPath.reset();
            this.rightPath.reset();
            return;
        }

        int maxW = bounds.width();
        // Measured from the left edge and truncated, e.g. width 200 at progress 0.25 gives left + 50.
        int splitX = bounds.left + (int) (maxW * progress);

        // Both rects use the same splitX, so they meet with no gap and no overlap; at progress 0
        // the left rect has zero width.
        RectF leftPathRect = new RectF(bounds.left, bounds.top, splitX, bounds.bottom);
        RectF rightPathRect = new RectF(splitX, bounds.top, bounds.right, bounds.bottom);

        this.leftPath.reset();
        this.leftPath.addRect(leftPathRect, Path.Direction.CW);

        this.rightPath.reset();
        this.rightPath.addRect(rightPathRect, Path.Direction.CW);

        this.clipPath.reset();
        // The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners in that order.
        this.clipPath.addRoundRect(
                new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom),
                new float[]{
                        radius, radius,
                        radius, radius,
                        radius, radius,
                        radius, radius
                },
                Path.Direction.CW
        );
    }

    /**
     * Both paints start as white fills; setColors replaces only their colours.
     */
    private Paint createPaint() {
        final Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.FILL);
        p.setFilterBitmap(true);
        p.setAntiAlias(true);
        p.setDither(true);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        return p;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // The clip goes first so that the square corners of both rects follow the rounded outline.
        canvas.clipPath(this.clipPath);
        canvas.drawPath(this.leftPath, this.leftPaint);
        canvas.drawPath(this.rightPath, this.rightPaint);
    }

    public void setColors(@ColorInt int leftColor, @ColorInt int rightColor) {
        this.leftPaint.setColor(leftColor);
        this.rightPaint.setColor(rightColor);
        this.invalidateSelf();
    }

    public void setProgress(float value) {
        // Clamped to 0..1, so 1.4 is stored as 1 and -0.2 as 0; getProgress returns this stored
        // value.
        this.progress = Math.max(0, Math.min(value, 1f));
        this.updatePaths(this.bounds, value);
        this.invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Saved before the rebuild so later setter calls use the same area.
        this.bounds.set(bounds);
        this.updatePaths(bounds, this.progress);
        this.invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the colour filter go on both paints so the two halves stay matched.
        this.leftPaint.setAlpha(alpha);
        this.rightPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        this.leftPaint.setColorFilter(colorFilter);
        this.rightPaint.setColorFilter(colorFilter);
    }

    public void setCornerRadius(int radius) {
        this.radius = radius;
        this.updatePaths(this.bounds, this.progress);
        this.invalidateSelf();
    }

    public float getProgress() {
        return this.progress;
    }

    @Override
    public int getOpacity() {
        // Translucent because the pixels outside the rounded clip are left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
