/*
 * Unrelated static helpers: null and date-format checks, reading a car entry's alarm status,
 * detecting MIUI through the getprop shell command, posting Bundles on MainThreadBus, and building
 * a notification from push JSON. The two bus posts differ by Message.what. PushRegisterSuccess
 * keeps the 0 that Message.obtain gives, and showDialog sets 1.
 */
package com.example.taimu.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.example.taimu.R;
import com.example.taimu.activity.StartActivity;
import com.example.taimu.activity.WebViewActivity;
import com.example.taimu.application.MainThreadBus;
import com.example.taimu.mode.CarMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class Utils {

    public static boolean isNull(String str) {
        return str == null;
    }

    public static boolean isFort(CarMode.DataEntity dataEntity) {
        // Calling equals on the literal means a null status yields false; a null dataEntity still
        // throws.
        return "Y".equals(dataEntity.getAlertstatus());
    }

    public static boolean isDate(String dateStr, String dateFormat) {
        if (!isNull(dateStr)) {
            SimpleDateFormat format = new SimpleDateFormat(dateFormat);
            // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of
            // rolling them over. Any exception while parsing yields false, and the formatted text
            // is discarded.
            format.setLenient(false);
            try {
                format.format(format.parse(dateStr));
            } catch (Exception e) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    public static boolean isMIUIRom() {
        // TextUtils.isEmpty treats null (an IOException or no output) and an empty line alike, so
        // both mean not MIUI.
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            // Runs getprop as a child process and keeps only the first line of its output.
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return line;
    }

    public static void PushRegisterSuccess(String userName,String token){
        Message message = Message.obtain();
        Bundle mBundle=new Bundle();
        mBundle.putString("name", userName);
        mBundle.putString("token", token);
        message.setData(mBundle);
        MainThreadBus.getInstance().post(message);
    }

    public static void CreateNotification(Context context, JSONObject data, Uri uri){
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder =new NotificationCompat.Builder(context);
        Intent mIntent = new Intent(context, StartActivity.class);
        // Without web_url a tap opens StartActivity. With web_url the same intent is redirected to
        // WebViewActivity, carrying the URL as the url extra.
        if(!data.isNull("web_url")){
            mIntent.setClass(context,WebViewActivity.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mIntent.putExtra("url",data.optString("web_url"));
        }
        // FLAG_UPDATE_CURRENT puts this notification's extras (its web_url) into the reused
        // PendingIntent of request code 1.
        PendingIntent contextIntent = PendingIntent.getActivity(context, 1, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A missing title or content falls back to the defaults shown. setPriority is called
        // twice, and the later PRIORITY_MAX is the one kept.
        builder.setContentTitle(data.optString("notification_title","安行助手"))
                .setContentText(data.optString("notification_content","你有一条未读消息"))
                .setContentIntent(contextIntent)
                .setTicker("测试通知来啦")
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setOngoing(false)
                .setDefaults( Notification.DEFAULT_VIBRATE )
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(Notification.PRIORITY_MAX);
        if(uri !=null){
            builder.setSound(uri);
        }
        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        manager.notify(0,builder.build());

    }


    public static void showDialog(String title, String contentText, String customContent){
        Message message = Message.obtain();
        message.what = 1;
        Bundle mBundle=new Bundle();
        mBundle.putString("title", title);
        mBundle.putString("contentText", contentText);
        mBundle.putString("customContent", customContent);
        message.setData(mBundle);
        MainThreadBus.getInstance().post(message);
    }
}
