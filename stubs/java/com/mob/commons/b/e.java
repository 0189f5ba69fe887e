// Plain stand-in for the Mob SDK: base of a vendor-service client; subclasses give the bind intent and read the bound binder.
package com.mob.commons.b;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import com.mob.tools.MobLog;

public abstract class e {
    protected Context a_3;
    /** The host app's package, handed to the vendor service. */
    protected String b;

    public e(Context context) {
        a_3 = context;
        b = context.getPackageName();
    }

    protected abstract Intent a();

    protected abstract b a(IBinder binder);

    /** Calls transaction {@code code} of the binder's {@code descriptor} interface with the string arguments and returns the string answer (null on failure). */
    protected String a(String name, IBinder binder, String descriptor, int code, String[] args) {
        Parcel in = Parcel.obtain(), out = Parcel.obtain();
        try {
            in.writeInterfaceToken(descriptor);
            for (String s : args) in.writeString(s);
            binder.transact(code, in, out, 0);
            out.readException();
            return out.readString();
        } catch (Throwable t) {
            MobLog.getInstance().d(t);
            return null;
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /** Result of reading a service: a = usable, b = the value read. */
    public static class b {
        public boolean a;
        public String b;
    }
}
