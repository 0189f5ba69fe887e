/*
 * Wraps Universal Image Loader display calls with four option sets. Each set is built on the first
 * call of its method and reused for the life of the process. All cache in memory and on disk; they
 * differ in scaling, bitmap format, corner rounding and placeholder image. ImageLoader must
 * already be initialised with a configuration, or displayImage throws.
 */
package com.drasalin.elock.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.base.util.BaseImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * @ClassName:ImageLoaderUtils
 * @ClassPath:com.drasalin.elock.util
 */
public class ImageLoaderUtils extends BaseImageLoader {
    /**
     * One cached option set per load method, null until that method is first called.
     */
    private static DisplayImageOptions options;
    private static DisplayImageOptions options1;
    private static DisplayImageOptions options2;
    private static DisplayImageOptions options3;

    public static void loadImage(String url, ImageView view){
        if (options == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            //设置是否使用内存缓存
            builder.cacheInMemory(true);
            //设置下载的图片是否缓存在SD卡中
            builder.cacheOnDisk(true);
            //是否考虑JPEG图像EXIF参数（旋转，翻转）
            builder.considerExifParams(true);
            // Scales the decoded bitmap to exactly the target size, enlarging small images if
            // needed.
            builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
            // RGB_565 uses two bytes per pixel and no alpha, so a 200 x 200 image takes 80,000
            // bytes instead of 160,000 in ARGB_8888.
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            // A 360 px corner radius lets the corners meet on any view up to 720 px across, so the
            // image shows as a circle or oval.
            builder.displayer(new RoundedBitmapDisplayer(360));// 设置显示圆角图片

            options = builder.build();
        }
        ImageLoader.getInstance().displayImage(url, view, options);
    }

    public static void loadImage1(String url, ImageView view){
        if (options1 == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            //设置是否使用内存缓存
            builder.cacheInMemory(true);
            //设置下载的图片是否缓存在SD卡中
            builder.cacheOnDisk(true);
            //是否考虑JPEG图像EXIF参数（旋转，翻转）
            builder.considerExifParams(true);
            // NONE decodes the image at full size with no down-scaling, so large images use more
            // memory than with EXACTLY_STRETCHED.
            builder.imageScaleType(ImageScaleType.NONE);
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            options1 = builder.build();
        }
        ImageLoader.getInstance().displayImage(url, view, options1);
    }
    public static void loadImage2(String url, ImageView view, int resid){
        // resid is fixed into options2 on the first call, so later calls with a different resid
        // still show the first one for an empty or failed load.
        if (options2 == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            //设置是否使用内存缓存
            builder.cacheInMemory(true);
            //设置下载的图片是否缓存在SD卡中
            builder.cacheOnDisk(true);
            builder.displayer(new RoundedBitmapDisplayer(5));// 设置显示圆角图片
            // 设置图片Uri为空时显示的图片
            builder.showImageForEmptyUri(resid);
            // 设置图片加载失败时显示的图片
            builder.showImageOnFail(resid);
            options2 = builder.build();
        }
        ImageLoader.getInstance().displayImage(url, view, options2);
    }

    public static void loadUserIcon(String url, ImageView view, int resid){
        // As with loadImage2, only the first caller's resid is used as the placeholder.
        if (options3 == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            //设置是否使用内存缓存
            builder.cacheInMemory(true);
            //设置下载的图片是否缓存在SD卡中
            builder.cacheOnDisk(true);
            // Same 360 px radius as loadImage, so icons show as circles or ovals.
            builder.displayer(new RoundedBitmapDisplayer(360));// 设置显示圆角图片
            // 设置图片Uri为空时显示的图片
            builder.showImageForEmptyUri(resid);
            // 设置图片加载失败时显示的图片
            builder.showImageOnFail(resid);
            options3 = builder.build();
        }
        ImageLoader.getInstance().displayImage(url, view, options3);
    }
}
