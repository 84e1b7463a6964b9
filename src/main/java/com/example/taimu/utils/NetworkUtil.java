/*
 * Checks network connectivity and URL-encodes query parameter values before a request.
 */
package com.example.taimu.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 网络状态和请求地址的处理
 */
public class NetworkUtil {

    /**
     * 当前是否有可用的网络连接
     */
    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, and so false.
        return info != null && info.isConnected();
    }

    /**
     * 对地址中 ? 之后每个参数的值做 UTF-8 编码（如中文车辆名），参数名和 ? 之前的部分不变
     */
    public static String foramtUrl(String url) {
        int index = url.indexOf('?');
        // With no '?' or nothing after it, the URL is returned unchanged.
        if (index < 0 || index == url.length() - 1) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url.substring(0, index + 1));
        // split drops trailing empty pieces, so "a?x=1&" becomes "a?x=1".
        String[] pairs = url.substring(index + 1).split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (i > 0) {
                builder.append('&');
            }
            int eq = pairs[i].indexOf('=');
            if (eq < 0) {
                // A piece without '=' is copied unchanged.
                builder.append(pairs[i]);
                continue;
            }
            builder.append(pairs[i].substring(0, eq + 1));
            try {
                // Each value is encoded on its own: "list?name=a b&id=3" becomes
                // "list?name=a+b&id=3", and a value already holding %20 becomes %2520.
                builder.append(URLEncoder.encode(pairs[i].substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                builder.append(pairs[i].substring(eq + 1));
            }
        }
        return builder.toString();
    }
}
