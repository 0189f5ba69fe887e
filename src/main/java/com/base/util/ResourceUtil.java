/*
 * Looks up colours and drawables, turns file paths into FileProvider content Uris, and starts the
 * system crop activity with an output file in the cache dir. Lookups use
 * BaseApplication.applicationContext, so they need the application created first. startPhotoZoom
 * returns the path the crop result will be written to.
 */
package com.base.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.base.main.sys.BaseApplication;

import java.io.File;

/**
 * 资源与图片工具
 */
public class ResourceUtil {

    public static int getColor(int colorId) {
        // Uses the application context, so resources resolve without activity theme overrides.
        return ContextCompat.getColor(BaseApplication.applicationContext, colorId);
    }

    public static Drawable getDrawable(int drawableId) {
        return ContextCompat.getDrawable(BaseApplication.applicationContext, drawableId);
    }

    /**
     * 文件路径转可共享给其他应用的content Uri (FileProvider: 包名 + ".fileProvider")
     */
    public static Uri filePath2Uri(String path) {
        Context context = BaseApplication.applicationContext;
        // The authority must match a provider declared in the manifest. A file outside its
        // configured paths makes getUriForFile throw IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(path));
    }

    /**
     * 调用系统裁剪(1:1)，结果写入缓存目录的新文件
     *
     * @return 裁剪结果的文件路径
     */
    public static String startPhotoZoom(Activity activity, Uri uri, int requestCode) {
        // A millisecond timestamp makes each crop output name distinct; the file is not created
        // here.
        File file = new File(activity.getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        Uri output = filePath2Uri(file.getPath());
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // The crop result is requested as 300 by 300 pixels.
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        // With return-data false the cropped image goes to EXTRA_OUTPUT rather than back as a
        // bitmap inside the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // 输出Uri放进ClipData，写权限才会授予裁剪应用
        intent.setClipData(ClipData.newRawUri(null, output));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // If no installed app handles the crop action, this throws ActivityNotFoundException.
        activity.startActivityForResult(intent, requestCode);
        // The caller keeps this path and reads the file in onActivityResult for requestCode.
        return file.getPath();
    }
}
