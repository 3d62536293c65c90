package com.pridemex.sdk.util;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * SKELETON: image loading on universal-image-loader.
 */
public class ImageDownloader {

    public static void initialize(Context context) {
    }

    public static void displayImage(String url, ImageView imageView, ImageLoadingListener listener) {
    }

    public static void downloadImage(String url, ImageLoadingListener listener) {
    }
}
