// Stand-in for the AnyThink SDK's ImageLoader (not served): decodes the image at a URL on a
// background thread and reports the bitmap or the failure on the main thread.
package com.anythink.expressad.foundation.tools.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    public interface ImageLoadListener {
        void onSuccess(Bitmap bitmap);

        void onFail(String message);
    }

    private static volatile ImageLoader instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    public void loadImage(final String url, final ImageLoadListener listener) {
        executor.execute(() -> {
            Bitmap bitmap = null;
            String error = null;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    error = "undecodable image: " + url;
                }
            } catch (Exception e) {
                error = String.valueOf(e);
            }
            final Bitmap result = bitmap;
            final String message = error;
            main.post(() -> {
                if (result != null) {
                    listener.onSuccess(result);
                } else {
                    listener.onFail(message);
                }
            });
        });
    }
}
