/*
 * Shows a full-screen tip with a frame animation that starts on every show and stops on every
 * dismiss, with a text line and a request code set by the caller. Because the animation comes from
 * the layout's ImageView drawable, the layout must supply an AnimationDrawable there. The back key
 * closes the dialog through dismiss, so the animation stops and the code is cleared on that path
 * as well. Button handling reports the request code to the listener before dismissing.
 */
package com.drasalin.elock.dialog;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasalin.elock.R;

public class Dialog_AddFingerTip extends BaseDialog implements View.OnClickListener
{
    private TextView text;

    private Integer requestCode;

    public Dialog_AddFingerTip(Context context, DialogListener listener)
    {
        super(context, R.style.LoadingDialog3, R.layout.dialog_add_finger_tip);
        setBtnListener(listener);
    }

    @Override
    void initDialog()
    {
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Sizes the window to fill the whole screen, unlike the wrap-content dialogs, and uses the
        // LoadingDialog3 style.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
    }

    /**
     * Read from the ImageView in initView; the cast throws ClassCastException if that drawable is
     * not an AnimationDrawable, and show or dismiss throws NullPointerException if initView has
     * not run.
     */
    AnimationDrawable mAnimationDrawable;

    @Override
    void initView()
    {
        text = (TextView) findViewById(R.id.text);
        ImageView view = (ImageView) findViewById(R.id.imageView);
        mAnimationDrawable = (AnimationDrawable) view.getDrawable();
    }

    @Override
    public void show()
    {
        requestCode = null;
        text.setText("");
        // Each show variant restarts the animation before the window appears, so reopening the
        // dialog animates again after dismiss has stopped it.
        mAnimationDrawable.start();
        super.show();
    }

    public void show(String title,Integer requestCode)
    {
        this.requestCode = requestCode;
        text.setText(title);
        mAnimationDrawable.start();
        super.show();
    }

    public void show(int title,Integer requestCode)
    {
        this.requestCode = requestCode;
        text.setText(title);
        mAnimationDrawable.start();
        super.show();
    }

    @Override
    public void dismiss()
    {
        requestCode = null;
        // Stops the animation so it does not keep cycling while the dialog is hidden; this also
        // runs when the back key closes the dialog.
        mAnimationDrawable.stop();
        super.dismiss();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnCancel:
                // The listener runs before dismiss because dismiss clears requestCode.
                if (mDialogListener != null) mDialogListener.onCancel(requestCode);
                dismiss();
                break;

            case R.id.btnConfirm:
                if (mDialogListener != null) mDialogListener.onConfirm(requestCode,null);
                dismiss();
                break;
        }
    }

}
