/*
 * A thin static front to universal-image-loader's singleton. initialize gives the singleton a
 * default configuration. The two loaders then either put an image into a view or hand its bitmap
 * to a listener. initialize has to run first, because the library refuses to load before it is set
 * up.
 */
package com.pridemex.sdk.util;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.welrador.zinny.NZLog;

/**
 * Downloads and shows images with universal-image-loader. The listener's calls that follow the
 * download reach the main thread when the call is made there.
 */
public class ImageDownloader {

    private static final String TAG = "ImageDownloader";

    /**
     * Sets up the loader once for the process; later calls keep the first configuration.
     */
    public static void initialize(Context context) {
        NZLog.d(TAG, "initialize");

        ImageLoader imageLoader = ImageLoader.getInstance();
        // The check keeps a second call from initializing the singleton again.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }
    }

    /**
     * Downloads the image and shows it in the view.
     */
    public static void displayImage(String url, ImageView imageView, ImageLoadingListener listener) {
        NZLog.d(TAG, "displayImage: " + url);

        ImageLoader.getInstance().displayImage(url, imageView, listener);
    }

    /**
     * Downloads the image and hands its bitmap to the listener.
     */
    public static void downloadImage(String url, ImageLoadingListener listener) {
        NZLog.d(TAG, "downloadImage: " + url);

        // No view is involved; the listener is the only way to receive the bitmap.
        ImageLoader.getInstance().loadImage(url, listener);
    }
}
