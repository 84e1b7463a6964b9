/*
 * Stand-in for the Tencent XG push SDK (not served here). There is no push server on this
 * machine: registration is kept in memory with a locally generated token, which the
 * registration's callback receives, and a notification arrives only through a test's own call to
 * deliver(XGNotifaction).
 */
package com.tencent.android.tpush;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class XGPushManager {
    private static XGPushNotifactionCallback notifactionCallback;
    private static String token;
    private static final Set<Integer> postedIds = new HashSet<Integer>();

    private XGPushManager() {
    }

    /**
     * Registers this device for pushes, bound to the given account; the callback gets the
     * device token afterwards on the main thread, as an answer from the push server would come.
     */
    public static void registerPush(Context context, String account, final XGIOperateCallback callback) {
        // account is neither stored nor used here, and onFail is never called.
        final String registered;
        synchronized (XGPushManager.class) {
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
            }
            registered = token;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(registered, 0);
            }
        });
    }

    public static synchronized void setNotifactionCallback(XGPushNotifactionCallback callback) {
        notifactionCallback = callback;
    }

    /** Removes the notifications that pushes have posted. */
    public static synchronized void clearLocalNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            for (Integer id : postedIds) {
                manager.cancel(id);
            }
        }
        postedIds.clear();
    }

    /**
     * Test hook: a notification arrives. It reaches the callback set with setNotifactionCallback,
     * or is posted directly when there is none. Nothing arrives before registerPush: returns
     * whether it was delivered.
     */
    public static boolean deliver(XGNotifaction notifaction) {
        XGPushNotifactionCallback callback;
        synchronized (XGPushManager.class) {
            if (token == null) {
                return false;
            }
            callback = notifactionCallback;
        }
        if (callback != null) {
            callback.handleNotify(notifaction);
        } else {
            notifaction.doNotify();
        }
        return true;
    }

    static synchronized void posted(int notifyId) {
        postedIds.add(notifyId);
    }
}
