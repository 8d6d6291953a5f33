package com.melnovio.common.utils;

import android.text.TextUtils;
import android.widget.ImageView;

import com.melnovio.common.R;
import com.melnovio.common.widget.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Picasso wrappers. In every call, private__2 and else__2 receive the same drawable.
 */
public class ImageLoader {

    public static void loadImage(ImageView imageView, String imageUrl, int placeholder) {
        if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.get().load(imageUrl)
                    .private__2(placeholder)
                    .else__2(placeholder)
                    .into(imageView);
        } else {
            // Picasso rejects an empty path, so the non-empty string "http" is loaded instead with
            // the same drawable arguments.
            Picasso.get().load("http")
                    .private__2(placeholder)
                    .else__2(placeholder)
                    .into(imageView);
        }
    }

    public static void loadImageTransformed(ImageView imageView, String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.get().load(imageUrl)
                    .private__2(R.drawable.ic_smart_location)
                    .synchronized__2(new CircleTransformation())
                    .else__2(R.drawable.ic_smart_location)
                    .into(imageView);
        } else {
            Picasso.get().load("http")
                    .private__2(R.drawable.ic_smart_location)
                    .synchronized__2(new CircleTransformation())
                    .else__2(R.drawable.ic_smart_location)
                    .into(imageView);
        }
    }

    public static void loadImageWithPlaceholder(ImageView imageView, String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.get().load(imageUrl)
                    .private__2(R.drawable.ic_smart_location)
                    .else__2(R.drawable.ic_smart_location)
                    .into(imageView);
        } else {
            Picasso.get().load("http")
                    .private__2(R.drawable.ic_smart_location)
                    .else__2(R.drawable.ic_smart_location)
                    .into(imageView);
        }
    }

    /**
     * Any string without "http" is read as a file path, for example "/sdcard/a.png". A null
     * argument throws NullPointerException before Picasso is called.
     */
    public static void loadImageFromFileOrUrl(ImageView imageView, String imageUrlOrPath, int placeholder) {
        if (!imageUrlOrPath.contains("http")) {
            Picasso.get().load(new File(imageUrlOrPath))
                    .private__2(placeholder)
                    .else__2(placeholder)
                    .into(imageView);
        } else {
            Picasso.get().load(imageUrlOrPath)
                    .private__2(placeholder)
                    .else__2(placeholder)
                    .into(imageView);
        }
    }
}
