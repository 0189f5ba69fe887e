/*
 * Keeps a process-wide list of open activities and starts or closes screens through it. Activities
 * are added and removed by callers through addActivity and onDestroy. getActivityList also drops
 * any activity the system has already destroyed, and closeOtherActivity closes everything except
 * one class.
 */
package com.base.main.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.base.main.sys.BaseApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity栈管理: init时加入，finish时移除
 */
public class BaseActivityManager {
    private static BaseActivityManager instance;
    private final List<Activity> activityList = new ArrayList<>();

    /**
     * Lazily creates the single shared instance; synchronized so two threads cannot each create
     * one.
     */
    public static synchronized BaseActivityManager getInstance() {
        if (instance == null) instance = new BaseActivityManager();
        return instance;
    }

    public void addActivity(Activity activity) {
        // Adding the same activity twice is ignored, so repeated registration leaves one entry.
        if (!activityList.contains(activity)) activityList.add(activity);
    }

    public void onDestroy(Activity activity) {
        activityList.remove(activity);
    }

    /**
     * 当前存活的Activity (已被系统销毁的会先移除)
     */
    public List<Activity> getActivityList() {
        // Returns the internal list itself, not a copy, after pruning destroyed entries.
        activityList.removeIf(Activity::isDestroyed);
        return activityList;
    }

    /**
     * activity为null时从Application启动(新任务栈)
     */
    public void startActivity(Intent intent, Activity activity, Class cls) {
        Context context = activity != null ? activity : BaseApplication.applicationContext;
        intent.setClass(context, cls);
        // A non-Activity context has no task to join, so NEW_TASK is required when starting from
        // the application context.
        if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, Activity activity, Class cls, Integer requestCode) {
        activity.startActivityForResult(intent.setClass(activity, cls), requestCode);
    }

    /**
     * 关闭除cls以外的所有Activity (forceFinish: 跳过子类finish()中的拦截，如首页的双击退出、设置页finish()中打开首页)
     */
    public void closeOtherActivity(Class cls) {
        // Iterates over a snapshot so the list can change while activities finish. Only the exact
        // class cls is spared, not its subclasses. Every tracked activity must implement
        // BaseActivityService or the cast throws ClassCastException.
        for (Activity activity : new ArrayList<>(getActivityList()))
            if (activity.getClass() != cls) ((BaseActivityService) activity).forceFinish();
    }
}
