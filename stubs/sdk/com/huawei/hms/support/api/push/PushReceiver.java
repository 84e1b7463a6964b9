/*
 * Stand-in for the Huawei HMS push SDK (not served here): the base of the app's receiver, which
 * the app declares in its manifest for the actions REGISTRATION and RECEIVE. The push stand-in
 * (HuaweiPush) sends it each token it issues and each pass-through message; onReceive hands them
 * to the callbacks.
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushReceiver extends BroadcastReceiver {
    static final String REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
    static final String RECEIVE = "com.huawei.android.push.intent.RECEIVE";
    static final String EXTRA_TOKEN = "device_token";
    static final String EXTRA_MESSAGE = "msg_data";

    @Override
    public void onReceive(Context context, Intent intent) {
        String token = intent.getStringExtra(EXTRA_TOKEN);
        // Non-RECEIVE actions count as tokens; HMS also sends events, push state.
        if (RECEIVE.equals(intent.getAction())) {
            onPushMsg(context, intent.getByteArrayExtra(EXTRA_MESSAGE), token);
        } else {
            onToken(context, token);
        }
    }

    public void onToken(Context context, String token) {
    }

    public void onPushMsg(Context context, byte[] msg, String token) {
    }
}
