package com.drasalin.elock.dialog;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.base.util.ResourceUtil;
import com.drasalin.elock.R;

import java.io.File;

/**
 * Lets the user take a photo (result 11001, the picture is written to fileName) or pick one from
 * the gallery (result 11002, the picture's uri is the result data). The activity handles both.
 */
public class Dialog_A_SelectPhoto extends BaseDialog implements View.OnClickListener {

    /** Where the camera writes the photo; read back in onActivityResult. */
    public static String fileName;

    public Dialog_A_SelectPhoto(Activity activity) {
        super(activity, R.style.LoadingDialog, R.layout.dialog_a_select_photo);
    }

    @Override
    void initDialog() {
        setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Full width and pinned to the bottom of the screen, sized to its content.
        lp.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(lp);
    }

    @Override
    void initView() {
        findViewById(R.id.btnCamera).setOnClickListener(this);
        findViewById(R.id.btnAlbum).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Safe cast: the constructor takes only an Activity, and both results go to its
        // onActivityResult.
        Activity activity = (Activity) mContext;
        switch (v.getId()) {
            case R.id.btnCamera:
                // A fixed name in the cache dir, so each new photo replaces the file of the last
                // one.
                fileName = new File(activity.getCacheDir(), "photo.jpg").getPath();
                // The camera app writes the file itself, so the uri is passed with write
                // permission.
                activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, ResourceUtil.filePath2Uri(fileName))
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), 11001);
                break;
            case R.id.btnAlbum:
                activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 11002);
                break;
        }
        // Dismissed on every click, Cancel included; the picture arrives later in the activity's
        // result.
        dismiss();
    }
}
