/*
 * An ImageView that keeps the last bitmap it was given and, when a draw finds that bitmap
 * recycled, skips drawing and asks the shared ImageLoader to fetch imageUrl again. The URL comes
 * from setImageUrl, and a loaded bitmap comes back through setImageBitmap.
 */
package com.anythink.expressad.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.anythink.expressad.foundation.tools.image.ImageLoader;

public class ATImageView extends ImageView {
    private static final String TAG = "at-widget-imageview";
    private String imageUrl;
    /**
     * Last bitmap passed to setImageBitmap, or null if none was passed or it was already recycled;
     * onDraw checks it.
     */
    private Bitmap bitmap = null;

    /** Reloads the image from the stored URL, e.g. after the shown bitmap was recycled. */
    private void loadImage() {
        if (getContext() == null) {
            return;
        }
        ImageLoader.getInstance(getContext()).loadImage(imageUrl, new ImageLoader.ImageLoadListener() {
            @Override
            public void onSuccess(final Bitmap bitmap) {
                // A null or recycled result is ignored, so the view keeps its current state.
                if (bitmap != null && !bitmap.isRecycled()) {
                    setImageBitmap(bitmap);
                }
            }

            @Override
            public void onFail(String message) {

            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any throwable raised while drawing is swallowed, leaving that frame undrawn.
        try {
            // Drawing a recycled bitmap would fail, so this frame is skipped and a reload starts;
            // each draw while it stays recycled starts another load.
            if (bitmap != null && bitmap.isRecycled()) {
                loadImage();
                return;
            }
            super.onDraw(canvas);
        } catch (Throwable e) {
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        // A recycled bitmap is stored as null, so onDraw will not start reloads for it.
        if (bm != null && bm.isRecycled()) {
            bitmap = null;
            super.setImageBitmap(null);
            return;
        }
        super.setImageBitmap(bm);
    }

    public ATImageView(Context context) {
        super(context);
    }

    public void setImageUrl(String tempUrl) {
        imageUrl = tempUrl;
    }

    public ATImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ATImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
