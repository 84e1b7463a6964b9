/*
 * Application class that stores itself as a static instance and sets up third-party libraries at
 * startup. The XG push callback, ZXing, xUtils and LeakCanary are set up only when isMainProcess
 * finds this pid running under the package name. The Xiaomi push logger is installed in every
 * process and forwards its lines to xUtils' LogUtil. Each XG notification's title, content and
 * custom content are shown in a dialog through Utils.showDialog, and then the notification is
 * displayed normally.
 */
package com.example.taimu.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import org.xutils.common.util.LogUtil;
import com.example.taimu.utils.Utils;
import com.squareup.leakcanary.LeakCanary;
import com.tencent.android.tpush.XGNotifaction;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.XGPushNotifactionCallback;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.util.List;

import org.xutils.x;

public class MyApplication extends Application {
    private static MyApplication instance;
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String APP_KEY = "YOUR_APP_KEY";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance returns this object for any code that runs later in onCreate.
        // Before this line it returns null.
        instance = this;

        if (isMainProcess()) {
            initPushCallback();
            x.Ext.setDebug(false);
            //初始化二维码
            ZXingLibrary.initDisplayOpinion(this);
            //初始化xutils
            x.Ext.init(this);
            LeakCanary.install(this);
        }

        // This block sits outside the main-process check, so the Xiaomi logger is installed in
        // each of the app's processes.
        com.xiaomi.mipush.sdk.Logger.setLogger(this, new com.xiaomi.channel.commonutils.logger.LoggerInterface() {
            @Override
            public void log(String s) {
                LogUtil.e(s);
            }

            @Override
            public void log(String s, Throwable throwable) {
                LogUtil.e(s + throwable.toString());
            }

            @Override
            public void setTag(String s) {
            }
        });
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static void initPushCallback() {
        XGPushManager.setNotifactionCallback(new XGPushNotifactionCallback() {
            @Override
            public void handleNotify(XGNotifaction xGNotifaction) {
                LogUtil.e("处理信鸽通知：" + xGNotifaction);
                String title = xGNotifaction.getTitle();
                String content = xGNotifaction.getContent();
                String customContent = xGNotifaction.getCustomContent();
                LogUtil.e(customContent);
                Utils.showDialog(title, content, customContent);
                // doNotify runs after the dialog is shown, so the system notification still
                // appears as well.
                xGNotifaction.doNotify();
            }
        });
    }

    public boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = Process.myPid();
        // Returns true only for an entry that matches both this pid and the bare package name.
        // Secondary processes are named with a ":suffix" after the package, so they give false.
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
