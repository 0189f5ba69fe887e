/*
 * Builds the external storage root path with a trailing slash.
 */
package com.base.util;

import android.os.Environment;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 外部存储根目录，以"/"结尾
     */
    public static String getSDPath() {
        return Environment.getExternalStorageDirectory().getPath() + "/";
    }
}
