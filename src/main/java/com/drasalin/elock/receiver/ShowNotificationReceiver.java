/*
 * Handles taps on message notifications. A user who is not logged in is sent to login. Otherwise
 * the app is brought forward in one of two ways. If no activity is tracked, the main activity
 * starts with the tap's intent. If some are, a task of this package moves to the front, or a fresh
 * main activity starts. getPendingIntent builds the broadcast intents used as notification content
 * intents.
 */
package com.drasalin.elock.receiver;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.base.main.activity.BaseActivityManager;
import com.base.main.sys.Console;
import com.drasalin.elock.activity.external.Activity_Main;
import com.drasalin.elock.main.activity.MyActivityManager;
import com.drasalin.elock.main.app.MyBaseApplication;
import com.drasalin.elock.main.data.DataManager;

import java.util.List;

/**
 * 通知广播接收器, 通知栏点击跳转到应用主界面
 */
public class ShowNotificationReceiver extends BroadcastReceiver {

    /**
     * action
     */
    public static final String ACTION = "FILE_NOTIFICATION";
    @Override
    public void onReceive(Context context, Intent intent) {
        Console.log("NotificationReceiver",intent.getStringExtra("param"));
        intent.putExtra("from","activity");
        if(!DataManager.isLogin()) {
            MyActivityManager.goLogin();
        }else{
            // With no live activities, the tap's own intent, carrying param and from, is forwarded
            // to the main activity.
            if(BaseActivityManager.getInstance().getActivityList().isEmpty()){
                BaseActivityManager.getInstance().startActivity(intent,null,Activity_Main.class);
            }else{
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Since API 21 getRunningTasks returns only the caller's own tasks, so the first
                // task whose top activity is in this package is moved to the front.
                List<ActivityManager.RunningTaskInfo> runningTaskInfoList = activityManager.getRunningTasks(100);
                for (ActivityManager.RunningTaskInfo taskInfo : runningTaskInfoList) {
                    //找到本应用的实例 activity
                    if(taskInfo.topActivity.getPackageName().equals(context.getPackageName())){
                        activityManager.moveTaskToFront(taskInfo.id, 0);
                        return;
                    }
                }
                //没有找到的话调到程序的主页面
                Intent intent1 = new Intent(context, Activity_Main.class);
                // NEW_TASK is needed because a receiver context is not an activity. This intent
                // carries none of the tap's extras.
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent1);
            }
        }
    }

    /**
     * 获取 pendingIntent
     * @param intent 的 data 中混入其他参数
     */
    public static PendingIntent getPendingIntent(Intent intent) {
        intent.setAction(ACTION);
        // Request code 0 and the fixed action make every call return the same PendingIntent, since
        // extras are ignored when matching. FLAG_UPDATE_CURRENT then overwrites its extras with
        // the newest ones.
        return PendingIntent.getBroadcast(MyBaseApplication.applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


}
