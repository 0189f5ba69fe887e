package com.base.main.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.base.widgets.Dialog_LoadingDefault;

public interface BaseActivityService {

    /**
     * Shows a hint to the user, given by string resource id or as text.
     */
    void alert(int hintId);

    void alert(String hint);

    Dialog_LoadingDefault getLoading(); // 获取 加载动画

    void startNewActivity(Intent intent, Class cls);

    void startNewActivityForResult(Intent intent, Class cls, Integer requestCode);

    Activity getCurrentActivity();

    boolean isActivityRunning();

    /**
     * Finishes while skipping any subclass override of finish().
     */
    void forceFinish();

    String getStr(int id);

    Context getContext();


}
