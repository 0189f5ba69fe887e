/*
 * Wraps one lazily created ProgressDialog that is shown with a message and dismissed on demand.
 * dismiss drops the instance, so the next show builds a fresh dialog.
 */
package com.base.widgets;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * ****************************************************
 * 全局进度条
 */

public class Dialog_LoadingDefault {
    private ProgressDialog mProgress;
    Context mContext = null;

    public Dialog_LoadingDefault(Context context) {
        mContext = context;
    }


    public void show(String msg) {

        if (mProgress == null) {
            mProgress = ProgressDialog.show(mContext, null,
                    msg, true, true);
        } else {
            mProgress.setMessage(msg);
            mProgress.show();
        }
        // ProgressDialog.show is called with cancelable true, so these calls afterwards make the
        // dialog ignore back presses and outside touches.
        mProgress.setCanceledOnTouchOutside(false);
        mProgress.setCancelable(false);
    }


    public void dismiss() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }
}
