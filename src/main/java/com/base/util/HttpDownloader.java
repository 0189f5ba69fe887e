/*
 * Blocking download of a URL to a file with progress callbacks. Success returns the file; on any
 * failure the target file is deleted, the listener gets (-1, -1), and null comes back.
 */
package com.base.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP文件下载 (阻塞，需在子线程调用)
 */
public class HttpDownloader {

    public interface DownloadListener {
        /**
         * 已下载/总大小(字节，未知为-1)；失败时为 (-1, -1)
         */
        void progress(long current, long total);
    }

    /**
     * 下载url到filePath，成功返回文件，失败返回null
     */
    public File downFile(String url, String filePath, DownloadListener listener) {
        File file = new File(filePath);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // A non-200 status goes to the failure path, which deletes whatever is at filePath,
            // even a file that was there before.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + conn.getResponseCode());
            // getContentLength gives -1 when the server sends no length, so total can be -1
            // throughout.
            long total = conn.getContentLength(), current = 0;
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            // Try-with-resources closes both streams before the file is returned or deleted.
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int len; (len = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, len);
                    current += len;
                    // Progress fires on the downloading thread after every chunk of up to 8192
                    // bytes.
                    if (listener != null) listener.progress(current, total);
                }
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            if (listener != null) listener.progress(-1, -1);
            return null;
        } finally {
            // The connection is released on both success and failure.
            if (conn != null) conn.disconnect();
        }
    }
}
