/*
 * Wraps Picasso requests that fill an ImageView from a remote URL, a local file or a fixed
 * fallback source. Three loaders swap an empty URL for the literal "http" so that a request is
 * still made and the placeholder drawable ends up on the view. loadImageTransformed adds
 * CircleTransformation to the same chain.
 */
package com.melnovio.common.utils;

import android.text.TextUtils;
import android.widget.ImageView;

import com.melnovio.common.R;
import com.melnovio.common.widget.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Picasso wrappers. In every call, placeholder and error receive the same drawable.
 */
public class ImageLoader {

    public static void loadImage(ImageView imageView, String imageUrl, int placeholder) {
        if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.get().load(imageUrl)
                    .placeholder(placeholder)
                    .error(placeholder)
                    .into(imageView);
        } else {
            // Picasso rejects an empty path, so an empty or null imageUrl is replaced by the
            // literal "http"; because the placeholder and error drawables are the same, the view
            // shows that drawable either way.
            Picasso.get().load("http")
                    .placeholder(placeholder)
                    .error(placeholder)
                    .into(imageView);
        }
    }

    public static void loadImageTransformed(ImageView imageView, String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.get().load(imageUrl)
                    .placeholder(R.drawable.ic_smart_location)
                    .transform(new CircleTransformation())
                    .error(R.drawable.ic_smart_location)
                    .into(imageView);
        } else {
            Picasso.get().load("http")
                    .placeholder(R.drawable.ic_smart_location)
                    .transform(new CircleTransformation())
                    .error(R.drawable.ic_smart_location)
                    .into(imageView);
        }
    }

    public static void loadImageWithPlaceholder(ImageView imageView, String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.get().load(imageUrl)
                    .placeholder(R.drawable.ic_smart_location)
                    .error(R.drawable.ic_smart_location)
                    .into(imageView);
        } else {
            Picasso.get().load("http")
                    .placeholder(R.drawable.ic_smart_location)
                    .error(R.drawable.ic_smart_location)
                    .into(imageView);
        }
    }

    /**
     * Chooses the source by substring: any value containing "http" anywhere is handed to Picasso
     * as a URL, so "/data/http_cache/a.png" is treated as a URL. Everything else is wrapped in a
     * File, and a null argument throws NullPointerException at contains.
     */
    public static void loadImageFromFileOrUrl(ImageView imageView, String imageUrlOrPath, int placeholder) {
        if (!imageUrlOrPath.contains("http")) {
            Picasso.get().load(new File(imageUrlOrPath))
                    .placeholder(placeholder)
                    .error(placeholder)
                    .into(imageView);
        } else {
            Picasso.get().load(imageUrlOrPath)
                    .placeholder(placeholder)
                    .error(placeholder)
                    .into(imageView);
        }
    }
}
