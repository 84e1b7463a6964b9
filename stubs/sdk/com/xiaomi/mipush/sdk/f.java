/*
 * Stand-in for the Xiaomi push SDK's client (MiPushClient, obfuscated as f; not served here).
 * There is no push server on this machine: registration is kept in memory with a locally
 * generated registration id, and each call is reported through the Logger's LoggerInterface.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.UUID;

public class f {
    private static String appId;
    private static String appKey;
    private static String regId;

    private f() {
    }

    /** registerPush(context, appId, appKey) */
    public static void a(Context context, String appId, String appKey) {
        String id;
        synchronized (f.class) {
            f.appId = appId;
            f.appKey = appKey;
            if (regId == null) {
                regId = UUID.randomUUID().toString().replace("-", "");
            }
            id = regId;
        }
        Logger.log("register push: appId=" + appId + ", regId=" + id);
    }

    /** clearNotification(context): this stand-in posts no notifications, so none remain. */
    public static void h(Context context) {
        Logger.log("clear notifications");
    }
}
