/*
 * Base fragment that a subclass sets up by calling init with its host activity and inflated root
 * view. init then runs initView, setActionBar, initData and setListener in that order; unlike the
 * activities, it neither registers with a manager nor builds a loading dialog. Most service
 * methods cast getActivity() to BaseActivityService and delegate to it, so the host must implement
 * that interface and the fragment must be attached.
 */
package com.base.main.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.base.widgets.Dialog_LoadingDefault;
import com.drasalin.elock.main.app.MyBaseApplication;

public abstract class BaseFragment extends Fragment implements BaseActivityService {
    /**
     * Root view stored by init; findViewById searches only inside it, so calling it before init
     * throws NullPointerException.
     */
    View view;
    protected Context mContext;

    protected void init(Activity context, View view) {
        mContext = context;
        this.view = view;
        initView();
        setActionBar();
        initData();
        setListener();
    }

    public final <T extends View> T findViewById(int resId) {
        return view.findViewById(resId);
    }

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void setActionBar();

    protected abstract void setListener();


    /**
     * Throws ClassCastException if the host does not implement BaseActivityService, and
     * NullPointerException when detached and getActivity() returns null.
     */
    @Override
    public void alert(int hintId) {
        ((BaseActivityService) getActivity()).alert(hintId);
    }

    @Override
    public void alert(String hint) {
        ((BaseActivityService) getActivity()).alert(hint);
    }



    /**
     * Returns the host's dialog, so fragments in one activity share a single loading dialog.
     */
    @Override
    public Dialog_LoadingDefault getLoading() {
        return ((BaseActivityService) getActivity()).getLoading();
    }

    @Override
    public void startNewActivity(Intent intent, Class cls) {
        ((BaseActivityService) getActivity()).startNewActivity(intent, cls);
    }

    @Override
    public void startNewActivityForResult(Intent intent, Class cls, Integer requestCode) {
        ((BaseActivityService) getActivity()).startNewActivityForResult(intent, cls, requestCode);
    }

    @Override
    public Activity getCurrentActivity() {
        // Returns the host activity, not this fragment.
        return ((BaseActivityService) getActivity()).getCurrentActivity();
    }

    @Override
    public boolean isActivityRunning() {
        return ((BaseActivityService) getActivity()).isActivityRunning();
    }
    @Override
    public void forceFinish() {
        ((BaseActivityService) getActivity()).forceFinish();
    }

    @Override
    public String getStr(int strId) {
        // Reads from the application, so it does not need an attached host.
        return MyBaseApplication.getInstance().getString(strId);
    }

}
