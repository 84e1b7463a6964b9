/*
 * Stand-in for the Huawei HMS SDK's HuaweiApiAvailability (not served here). There is no HMS
 * core to install or update on this machine, so no error is resolvable and a resolution attempt
 * reports an update failure.
 */
package com.huawei.hms.api;

import android.app.Activity;

public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public interface OnUpdateListener {
        void onUpdateFailed(ConnectionResult result);
    }

    private HuaweiApiAvailability() {
    }

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public void resolveError(Activity activity, int errorCode, int requestCode, OnUpdateListener listener) {
        if (listener != null) {
            listener.onUpdateFailed(new ConnectionResult(errorCode));
        }
    }
}
