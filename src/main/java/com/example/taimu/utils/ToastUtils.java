/*
 * Shows toasts from any thread by posting the work to the main looper, with one static Toast
 * shared under synObj. The text and resource overloads update and re-show that Toast, so a new
 * message replaces the one on screen instead of queueing. The View overload shows a centered
 * custom view and then drops the Toast, so the next call builds a fresh one. The icon overload
 * inflates toast_layout and hands it to the View overload.
 */
package com.example.taimu.utils;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.taimu.R;
import com.example.taimu.application.MyApplication;

public class ToastUtils {

    public static void showMessage(String msg) {
        showMessage(msg, Toast.LENGTH_SHORT);
    }

    public static void showMessage(int resId) {
        showMessage(resId, Toast.LENGTH_SHORT);
    }

    private static Toast toast;
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static Object synObj = new Object();

    public static void showMessage(final CharSequence msg, final int len) {
        // Null or empty text returns without posting anything; the int overload below has no such
        // check.
        if (msg == null || msg.equals(""))
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (synObj) {
                    if (toast != null) {
                        toast.setText(msg);
                        toast.setDuration(len);
                    } else {
                        toast = Toast.makeText(MyApplication.getInstance()
                                .getApplicationContext(), msg, len);
                    }

                    toast.show();
                }
            }
        });
    }

    /**
     * msg here is a string resource id, passed to setText(int) or makeText.
     */
    public static void showMessage(final int msg, final int len) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (synObj) {
                    if (toast != null) {
                        toast.setText(msg);
                        toast.setDuration(len);
                    } else {
                        toast = Toast.makeText(MyApplication.getInstance()
                                .getApplicationContext(), msg, len);
                    }

                    toast.show();
                }
            }
        });

    }

    public static void showMessage(final View view) {
        if (view == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (synObj) {
                    if (toast == null) {
                        toast = new Toast(MyApplication.getInstance().getApplicationContext());
                        toast.setDuration(Toast.LENGTH_SHORT);
                    }
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.setView(view);
                    toast.show();
                    // Clearing the field keeps a view-based Toast from being reused for plain
                    // text; the next text call builds a new one with makeText.
                    toast = null;
                }

            }
        });

    }

    public static void showMessage(final @DrawableRes int icon_res, final String message) {
        // Inflation and filling the icon and text run on the calling thread; only the show is
        // posted to the main looper.
        LayoutInflater inflater = LayoutInflater.from(MyApplication.getInstance());
        View layout = inflater.inflate(R.layout.toast_layout, null);
        ImageView image = (ImageView) layout.findViewById(R.id.toast_pic);
        TextView text = (TextView) layout.findViewById(R.id.toast_msg);
        image.setImageResource(icon_res);
        text.setText(message);
        showMessage(layout);
    }
}
