// Plain stand-in for the Mob SDK: device-helper requests; getMpfo looks up a package's PackageInfo on a worker thread (null when not installed).
package com.mob.tools.utils;

import android.content.Context;

public class DH {
    public interface DHResponder {
        void onResponse(DHResponse response);
    }

    public static class DHResponse {
        private final Object mpfo;

        DHResponse(Object mpfo) {
            this.mpfo = mpfo;
        }

        public Object getMpfo() {
            return mpfo;
        }
    }

    private final Context context;
    private String pkg;
    private int flags;

    private DH(Context context) {
        this.context = context;
    }

    public static DH requester(Context context) {
        return new DH(context);
    }

    public DH getMpfo(String pkg, int flags) {
        this.pkg = pkg;
        this.flags = flags;
        return this;
    }

    public void request(DHResponder responder) {
        new Thread(() -> {
            Object info = null;
            try {
                info = context.getPackageManager().getPackageInfo(pkg, flags);
            } catch (Exception ignored) {
            }
            responder.onResponse(new DHResponse(info));
        }).start();
    }
}
