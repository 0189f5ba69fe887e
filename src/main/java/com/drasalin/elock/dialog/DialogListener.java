package com.drasalin.elock.dialog;

/**
 * Button callbacks for the dialogs. requestCode is whatever the caller passed to show, and it may
 * be null.
 */
public interface DialogListener {

    /**
     * 确定
     * 
     * @param requestCode
     */
    void onConfirm(Integer requestCode, Object obj);

    /**
     * 取消
     * 
     * @param requestCode
     */
    void onCancel(Integer requestCode);
}
