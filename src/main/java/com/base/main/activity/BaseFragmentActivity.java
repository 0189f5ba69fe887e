/*
 * FragmentActivity counterpart of BaseActivity with the same init sequence and lifecycle flag, but
 * with a different order and different cleanup. init builds the loading dialog last, after all
 * four hooks, so getLoading is null inside every hook. The activity passed to init is kept in its
 * own field, and manager calls use it, so they are skipped or receive null before init. onDestroy
 * deregisters only when the activity is not finishing and does not dismiss the dialog there.
 */
package com.base.main.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.base.widgets.Dialog_LoadingDefault;
import com.drasalin.elock.main.app.MyBaseApplication;

public abstract class BaseFragmentActivity extends FragmentActivity implements BaseActivityService {
    protected Context mContext;
    /**
     * Null until init; finish, forceFinish and onDestroy check it before deregistering.
     */
    private Activity activity;
    private Dialog_LoadingDefault mDialog_LoadingDefault; // loading效果
    protected boolean onStart = false; // 生命周期 是否 到onStart

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Android8Fix.fix(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * @param context   不能为null或getApplication
     * @param contentId 布局id
     */
    protected void init(Activity context, int contentId) {
        activity = context;
        mContext = context;
        BaseActivityManager.getInstance().addActivity(context);
        setContentView(contentId);
        initView();
        setActionBar();
        initData();
        setListener();
        // Runs last, so initView, setActionBar, initData and setListener all see null from
        // getLoading.
        initLoadingDialog();
    }

    private void initLoadingDialog() {
        mDialog_LoadingDefault = new Dialog_LoadingDefault(mContext);
    }

    @Override
    public Dialog_LoadingDefault getLoading() {
        return mDialog_LoadingDefault;
    }


    protected abstract void initData();

    protected abstract void initView();

    protected abstract void setActionBar();

    protected abstract void setListener();

    @Override
    public void finish() {
        // Skipped when init never ran, so finishing an activity that was never set up still works.
        if (activity != null)
            BaseActivityManager.getInstance().onDestroy(activity);
        if (null != mDialog_LoadingDefault)
            mDialog_LoadingDefault.dismiss();
        super.finish();
    }

    @Override
    public void forceFinish() {
        if (activity != null)
            BaseActivityManager.getInstance().onDestroy(activity);
        if (null != mDialog_LoadingDefault)
            mDialog_LoadingDefault.dismiss();
        super.finish();
    }

    @Override
    public boolean isActivityRunning() {
        return !this.isFinishing();
    }

    @Override
    public void startNewActivity(Intent intent, Class cls) {
        // Passes the field stored by init, so a call made before init hands the manager null as
        // the source activity.
        BaseActivityManager.getInstance().startActivity(intent, activity, cls);
    }

    @Override
    public void startNewActivityForResult(Intent intent, Class cls, Integer requestCode) {
        BaseActivityManager.getInstance().startActivityForResult(intent, activity, cls, requestCode);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * The flag is true only from onStart until the next onPause or onStop.
     */
    @Override
    protected void onStart() {
        onStart = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        onStart = false;
        super.onStop();
    }

    @Override
    protected void onPause() {
        onStart = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // finish() and forceFinish() already deregister when the activity is finishing.
        if (activity != null && !isFinishing())
            BaseActivityManager.getInstance().onDestroy(activity);
        super.onDestroy();
    }

    @Override
    public String getStr(int strId) {
        // Looked up through the application, so it works before init.
        return MyBaseApplication.getInstance().getString(strId);
    }

    @Override
    public Activity getCurrentActivity() {
        return this;
    }
}
