/*
 * Draws its image clipped to a rounded rectangle that fills the whole view. The corner radius
 * starts at 18 dp and can be changed later in dp or in pixels, and each change schedules a redraw.
 */
package com.calvofen.colorvpn.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundCornerImageView extends AppCompatImageView {
    private final Path clipPath = new Path();
    private float radius;
    private final RectF rect = new RectF();

    public RoundCornerImageView(Context context) {
        super(context);
        initRadius(context);
    }

    private void initRadius(Context context) {
        this.radius = dpToPx(18.0f, context.getResources());
    }

    private float dpToPx(float f, Resources resources) {
        // Unit 1 is density-independent pixels, so 18 dp at density 2.0 gives 36 px.
        return TypedValue.applyDimension(1, f, resources.getDisplayMetrics());
    }

    @Override // android.widget.ImageView, android.view.View
    protected void onDraw(Canvas canvas) {
        this.rect.set(0.0f, 0.0f, getWidth(), getHeight());
        // Resetting matters because without it each frame would add another rounded rect to the
        // same path.
        this.clipPath.reset();
        Path path = this.clipPath;
        RectF rectF = this.rect;
        float f = this.radius;
        path.addRoundRect(rectF, f, f, Path.Direction.CW);
        // The clip is set before the image is drawn, so every pixel the superclass paints stays
        // inside the rounded corners.
        canvas.clipPath(this.clipPath);
        super.onDraw(canvas);
    }

    public void setRadiusDp(float f) {
        this.radius = dpToPx(f, getResources());
        // postInvalidate lets this be called off the UI thread.
        postInvalidate();
    }

    public void setRadiusPx(int i) {
        // The value is used as raw pixels, with no density scaling.
        this.radius = i;
        postInvalidate();
    }

    public RoundCornerImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initRadius(context);
    }

    public RoundCornerImageView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initRadius(context);
    }
}
