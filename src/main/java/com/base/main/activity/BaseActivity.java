/*
 * Base activity that a subclass sets up by calling init from its own onCreate, passing itself and
 * a layout id. init registers the activity with BaseActivityManager, sets the layout, then runs
 * initView, setActionBar, builds the loading dialog, and runs initData and setListener. finish,
 * forceFinish and onDestroy each deregister the activity from the manager and dismiss the loading
 * dialog. The alert methods of BaseActivityService are not implemented here, so each concrete
 * subclass must supply them.
 */
package com.base.main.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.base.widgets.Dialog_LoadingDefault;
import com.drasalin.elock.main.app.MyBaseApplication;
import com.mob.MobSDK;

/**
 * 基类Act
 */
public abstract class BaseActivity extends android.app.Activity implements BaseActivityService {
    /**
     * Set only by init, so getContext returns null until init has run.
     */
    protected Context mContext;
    private Dialog_LoadingDefault mDialog_LoadingDefault; // loading效果
    /**
     * True only between onStart and the next onPause or onStop, because both of those reset it.
     */
    protected boolean onStart = false; // 生命周期 是否 到onStart

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Android8Fix.fix(this);
        // Passes true on every creation of any subclass, before super.onCreate.
        MobSDK.submitPolicyGrantResult(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * @param context   不能为null或getApplication
     * @param contentId 布局id
     */
    protected void init(Activity context, int contentId) {
        mContext = context;
        BaseActivityManager.getInstance().addActivity(context);
        setContentView(contentId);
        initView();
        setActionBar();
        // The dialog is built after initView and setActionBar, so getLoading is still null inside
        // those two hooks but is ready in initData and setListener.
        initLoadingDialog();
        initData();
        setListener();
    }


    /**
     * 加载动画初始化
     */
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


    /**
     * Runs the same steps as forceFinish, and onDestroy repeats them when the activity is later
     * destroyed.
     */
    @Override
    public void finish() {
        BaseActivityManager.getInstance().onDestroy(this);
        if (mDialog_LoadingDefault != null) mDialog_LoadingDefault.dismiss();
        super.finish();
    }

    @Override
    public void forceFinish() {
        BaseActivityManager.getInstance().onDestroy(this);
        if (mDialog_LoadingDefault != null) mDialog_LoadingDefault.dismiss();
        super.finish();
    }

    @Override
    public boolean isActivityRunning() {
        // True until finish has been requested, even while the activity is paused or stopped.
        return !this.isFinishing();
    }

    @Override
    public void startNewActivity(Intent intent, Class cls) {
        BaseActivityManager.getInstance().startActivity(intent, this, cls);
    }

    @Override
    public void startNewActivityForResult(Intent intent, Class cls, Integer requestCode) {
        BaseActivityManager.getInstance().startActivityForResult(intent, this, cls, requestCode);
    }


    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * 生命周期 onStart
     */
    @Override
    protected void onStart() {
        onStart = true;
        super.onStart();
    }

    /**
     * 生命周期 onStop
     */
    @Override
    protected void onStop() {
        onStart = false;
        super.onStop();
    }

    /**
     * 生命周期 onPause
     */
    @Override
    protected void onPause() {
        onStart = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        BaseActivityManager.getInstance().onDestroy(this);
        if (mDialog_LoadingDefault != null) mDialog_LoadingDefault.dismiss();
        super.onDestroy();
    }

    @Override
    public String getStr(int strId) {
        // Resolves through the application rather than this activity, so it works before init.
        return MyBaseApplication.getInstance().getString(strId);
    }

    @Override
    public Activity getCurrentActivity() {
        return this;
    }
}
