// Plain stand-in for the Mob SMS SDK: records each code request and reports it to the registered handlers on the main looper.
package cn.smssdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class SMSSDK {
    public static final int EVENT_GET_VERIFICATION_CODE = 2, RESULT_COMPLETE = -1;
    /** Host hook: every requested code as {country code, phone}. */
    public static final List<String[]> REQUESTS = new ArrayList<>();
    private static final List<EventHandler> HANDLERS = new ArrayList<>();

    public static void registerEventHandler(EventHandler handler) {
        HANDLERS.add(handler);
    }

    /**
     * No SMS is sent here; every request is reported complete, unlike the SMS SDK.
     */
    public static void getVerificationCode(String country, String phone) {
        REQUESTS.add(new String[]{country, phone});
        for (EventHandler h : new ArrayList<>(HANDLERS))
            new Handler(Looper.getMainLooper()).post(() -> h.afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, phone));
    }
}
