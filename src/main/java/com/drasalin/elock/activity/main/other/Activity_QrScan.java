/*
 * Reads a QR code from the camera preview and returns its text as the "result" extra with
 * RESULT_OK, then closes. A surface callback opens the camera and starts the preview. While the
 * screen is resumed, the scan runnable repeats on the main handler: each tick asks the camera for
 * one preview frame and decodes the bitmap already in the static frame field. onPreviewFrame turns
 * each delivered NV21 frame into a Bitmap and stores it there, so a frame is decoded one tick
 * after it arrives. Without a camera, only bitmaps placed in frame from outside are decoded.
 */
package com.drasalin.elock.activity.main.other;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;

/******************************************
 * 类名称：Activity_QrScan
 * Scans a QR code with the camera and returns its text as the "result" extra (RESULT_OK).
 ******************************************/
public class Activity_QrScan extends MyBaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /** The frame to decode next. The camera preview fills it; without a camera it can be set from outside. */
    public static Bitmap frame;
    /**
     * Null while no camera is open; surfaceDestroyed resets it so later ticks skip the frame
     * request.
     */
    private Camera camera;
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Twice a second: ask the camera for a new frame and decode the one there is.
    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            // A one-shot callback delivers a single frame per request, so at most one frame is
            // converted every 500 ms.
            if (camera != null) camera.setOneShotPreviewCallback(Activity_QrScan.this);
            // Reads the static field once, so the null check and the decode use the same bitmap
            // even if a new frame replaces it meanwhile.
            Bitmap b = frame;
            // A successful decode has already finished the activity, so the loop ends by not
            // posting itself again.
            if (b != null && decode(b)) return;
            handler.postDelayed(this, 500);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_qr_scan);
    }

    @Override
    protected void initView() {
        ((SurfaceView) findViewById(R.id.surfaceView)).getHolder().addCallback(this);
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        ((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.scanQrCode);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void setListener() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(scan);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause so no tick runs while paused; the camera stays open until
        // the surface is destroyed.
        handler.removeCallbacks(scan);
        super.onPause();
    }

    /**
     * Copies the bitmap into a w*h array of ARGB ints (e.g. 640x480 gives 307200 ints) for ZXing's
     * luminance source. HybridBinarizer turns that into black and white for QRCodeReader. A
     * ReaderException means no readable code in this frame, and the false result keeps the scan
     * loop going.
     */
    boolean decode(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] pixels = new int[w * h];
        b.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
            // Cleared because frame is static: a later open of this screen would otherwise decode
            // the old frame at once.
            frame = null;
            setResult(RESULT_OK, new Intent().putExtra("result", text));
            finish();
            return true;
        } catch (ReaderException e) {
            return false;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera c) {
        Camera.Size s = c.getParameters().getPreviewSize();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Converts the raw NV21 preview bytes to JPEG at quality 90 over the whole frame, so
        // BitmapFactory can turn them into a Bitmap.
        new YuvImage(data, ImageFormat.NV21, s.width, s.height, null).compressToJpeg(new Rect(0, 0, s.width, s.height), 90, out);
        frame = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() returns null on a device without a back camera; the next call then
            // throws, and the catch below handles it like any other open failure.
            camera = Camera.open();
            // Rotates only the on-screen preview; frames given to onPreviewFrame keep the sensor's
            // orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            // No usable camera: only frames set from outside are decoded.
            surfaceDestroyed(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The null check lets this run twice: once from the failure path in surfaceCreated and
        // again when the system destroys the surface.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
