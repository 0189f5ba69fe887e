package com.drasalin.elock.receiver;

import com.base.main.sys.Console;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.drasalin.elock.main.app.MyBaseApplication;

/**
 * fcm推送，需安装google服务
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Also runs when the first token is generated, not only on later refreshes.
        sendRegistrationToServer();

    }

    public static void init(){
        // Must run before any FirebaseInstanceId call, which is why getToken comes after it.
        FirebaseApp.initializeApp(MyBaseApplication.getInstance());
        sendRegistrationToServer();

    }
    /**
     * 读取并打印当前token
     *
     * @return 是否取到token
     */
    public static boolean sendRegistrationToServer() {
        String fcm = getToken();
        Console.log("FCM","onTokenRefresh:"+fcm);
        // Only logs the token. The result is false when the token is null, either because none
        // exists yet or because getToken threw.
        return fcm!=null;
    }

    public static String getToken(){
        String fcm = null;
        // Any exception, for example when Google services are missing, is swallowed and the method
        // returns null.
        try{
            if(FirebaseInstanceId.getInstance()!=null) {
                fcm = FirebaseInstanceId.getInstance().getToken();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return fcm;
    }

    /**
     * 禁止推送服务
     */
    public static void deletePush(){
        // Runs on its own thread, because deleteInstanceId blocks and must not run on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (Exception e) {
                    e.printStackTrace();
                    Console.log("ERROR",e.getMessage());
                }
            }
        }).start();
    }

}
