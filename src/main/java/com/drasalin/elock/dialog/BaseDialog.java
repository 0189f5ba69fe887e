/*
 * Base for the app's dialogs. A constructor inflates the given layout, runs the subclass hooks
 * initDialog and initView, and then sets the inflated view as content. A listener given to
 * setBtnListener is kept for subclasses to notify on button taps.
 */
package com.drasalin.elock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.drasalin.elock.R;

public abstract class BaseDialog extends Dialog {
    Context mContext;
    View mDialogView;
    DialogListener mDialogListener;

    public BaseDialog(Context context, int layout) {
        super(context, R.style.LoadingDialog);
        // The hooks run inside this constructor, before any subclass field initializers execute,
        // so a subclass field with an initializer is assigned again after the hooks.
        init(context, layout);
    }

    public BaseDialog(Context context, int theme, int layout) {
        super(context, theme);
        init(context, layout);
    }

    private void init(Context context, int layout) {
        this.mContext = context;
        this.mDialogView = LayoutInflater.from(context).inflate(layout, null);
        initDialog();
        initView();
        setContentView(mDialogView);
    }

    /** 仅在dialog布局内搜索View，不能搜索BaseDialog的父类的View */
    @Override
    public final <T extends View> T findViewById(int id) {
        // Searches only the inflated layout, so lookups work inside initView even though
        // setContentView has not run yet.
        return mDialogView.findViewById(id);
    }

    abstract void initDialog();

    abstract void initView();

    public void setBtnListener(DialogListener btnListener) {
        this.mDialogListener = btnListener;
    }

}
