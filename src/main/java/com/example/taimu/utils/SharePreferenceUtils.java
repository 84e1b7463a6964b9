/*
 * Wraps one SharedPreferences file, either the default file or a private file with a given name.
 * Its string and boolean getters fall back to defaults, and its setters commit at once.
 */
package com.example.taimu.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * SharedPreferences 读写，默认文件或指定名称的文件
 */
public class SharePreferenceUtils {

    private SharedPreferences preferences;

    /**
     * 使用应用的默认配置文件
     */
    public SharePreferenceUtils(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * 使用名为 name 的配置文件
     */
    public SharePreferenceUtils(Context context, String name) {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * 没有保存过时返回 ""
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void setString(String key, String value) {
        // commit writes synchronously on the calling thread and returns only after the value is
        // stored.
        preferences.edit().putString(key, value).commit();
    }

    /**
     * 没有保存过时返回 false
     */
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }
}
