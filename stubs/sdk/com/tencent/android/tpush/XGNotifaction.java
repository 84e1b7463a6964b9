/*
 * Stand-in for the Tencent XG push SDK (not served here): one arriving notification (title,
 * content, custom content); doNotify() posts it as a system notification.
 */
package com.tencent.android.tpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class XGNotifaction {
    private static final String CHANNEL_ID = "xg_push";
    private static int nextId = 1;

    private final Context context;
    private final int notifyId;
    private final String title;
    private final String content;
    private final String customContent;

    public XGNotifaction(Context context, String title, String content, String customContent) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (XGNotifaction.class) {
            this.notifyId = nextId++;
        }
        this.title = title;
        this.content = content;
        this.customContent = customContent;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCustomContent() {
        return customContent;
    }

    /** Posts this notification in the status bar. */
    public void doNotify() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = context.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true);
        manager.notify(notifyId, builder.build());
        XGPushManager.posted(notifyId);
    }

    @Override
    public String toString() {
        return "XGNotifaction [notifyId=" + notifyId + ", title=" + title + ", content=" + content
                + ", customContent=" + customContent + "]";
    }
}
