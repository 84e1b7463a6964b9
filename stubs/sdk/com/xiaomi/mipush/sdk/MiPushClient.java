/*
 * Stand-in for the Xiaomi push SDK's client (MiPushClient, not served here). There is no push
 * server on this machine: registration is kept in memory with a locally generated registration
 * id, which goes to the app's receiver (the one its manifest declares for RECEIVE_MESSAGE), and
 * each call is reported through the Logger's LoggerInterface. A pass-through message arrives only
 * through a test's own call to deliver(context, content).
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.io.Serializable;
import java.util.Collections;
import java.util.UUID;

public class MiPushClient {
    private static String regId;

    private MiPushClient() {
    }

    /**
     * appKey goes unused and registration always succeeds at once; the Xiaomi service answers
     * later, and may fail.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        String id;
        synchronized (MiPushClient.class) {
            if (regId == null) {
                regId = UUID.randomUUID().toString().replace("-", "");
            }
            id = regId;
        }
        Logger.log("register push: appId=" + appId + ", regId=" + id);
        send(context, new MiPushCommandMessage(Collections.singletonList(id)));
    }

    /** This stand-in posts no notifications, so none remain. */
    public static void clearNotification(Context context) {
        Logger.log("clear notifications");
    }

    /**
     * Test hook: a pass-through message with this content arrives for the app. Nothing arrives
     * before registration: returns whether it was delivered.
     */
    public static boolean deliver(Context context, String content) {
        synchronized (MiPushClient.class) {
            if (regId == null) {
                return false;
            }
        }
        send(context, new MiPushMessage(content));
        return true;
    }

    /** Sends the message to each receiver that the app declares for RECEIVE_MESSAGE. */
    private static void send(Context context, Serializable message) {
        Intent intent = new Intent(PushMessageReceiver.RECEIVE_MESSAGE).setPackage(context.getPackageName());
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            context.sendBroadcast(new Intent(intent).setClassName(context, receiver.activityInfo.name)
                    .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
        }
    }
}
