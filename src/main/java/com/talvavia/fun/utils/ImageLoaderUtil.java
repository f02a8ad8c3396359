/*
 * Displays images from URLs in ImageViews through the Universal Image Loader singleton. It uses
 * one of two preset option builders, for story thumbnails and for head images, each with its own
 * placeholder for empty URIs, failures and loading, and with disk and memory caching.
 */
package com.talvavia.fun.utils;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.talvavia.fun.R;

public class ImageLoaderUtil {

    private static ImageLoader imageLoader = ImageLoader.getInstance();
    private static DisplayImageOptions.Builder thumbnailOptionBuilder = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.defaul_story_thumbnail)
            .showImageOnFail(R.drawable.defaul_story_thumbnail)
            .showStubImage(R.drawable.defaul_story_thumbnail)
            .cacheOnDisc()
            .cacheInMemory();

    private static DisplayImageOptions.Builder headOptionBuilder = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.default_head_image)
            .showImageOnFail(R.drawable.default_head_image)
            .showStubImage(R.drawable.default_head_image)
            .cacheOnDisc()
            .cacheInMemory();

    /**
     * 展示缩略图
     */
    public static void loadThumbnail(String headImgUrl, int roundSize, ImageView imageView) {
        // The rounded displayer is set on the shared builder, so the radius stays until the next
        // call replaces it; build() then captures the current settings for this one request.
        thumbnailOptionBuilder.displayer(new RoundedBitmapDisplayer(roundSize));
        imageLoader.displayImage(headImgUrl, imageView, thumbnailOptionBuilder.build());
    }

    /**
     * 展示头像
     */
    public static void loadHeadImage(String headImgUrl, int roundSize, ImageView imageView) {
        headOptionBuilder.displayer(new RoundedBitmapDisplayer(roundSize));
        imageLoader.displayImage(headImgUrl, imageView, headOptionBuilder.build());
    }
}
