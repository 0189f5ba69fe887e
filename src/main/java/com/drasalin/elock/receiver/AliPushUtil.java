/*
 * Lazy singleton. init builds the instance once and passes the context to initCloudChannel; later
 * init calls do nothing.
 */
package com.drasalin.elock.receiver;

import android.content.Context;

/**
 * 阿里推送
 */
public class AliPushUtil {
    private static AliPushUtil mAliPushUtil;

    private AliPushUtil(){
    }

    public static void init(Context context) {
        if(mAliPushUtil==null){
            mAliPushUtil = new AliPushUtil();
            mAliPushUtil.initCloudChannel(context);
        }
    }

    private void initCloudChannel(Context applicationContext) {
    }
    /**
     * Returns null until init has run.
     */
    public static AliPushUtil getInstance(){
        return mAliPushUtil;
    }

    public void bindAccount(){
    }
    public void unbindAccount(){
    }
}
