/*
 * Stand-in for the Huawei HMS SDK's HuaweiApiAvailability (obfuscated as c; not served here).
 * There is no HMS core to install or update on this machine, so no error is resolvable and a
 * resolution attempt reports an update failure.
 */
package com.huawei.hms.api;

import android.app.Activity;

public class c {
    private static final c INSTANCE = new c();

    /** OnUpdateListener */
    public interface a {
        /** onUpdateFailed */
        void a(b result);
    }

    private c() {
    }

    /** getInstance */
    public static c a() {
        return INSTANCE;
    }

    /** isUserResolvableError */
    public boolean a(int errorCode) {
        return false;
    }

    /** resolveError */
    public void a(Activity activity, int errorCode, int requestCode, a listener) {
        if (listener != null) {
            listener.a(new b(errorCode));
        }
    }
}
