package com.example.taimu.utils;

import android.text.TextUtils;

/**
 * 判断系统 ROM（用于选择推送通道）
 */
public class RomUiUtils {

    /**
     * 华为 EMUI：只有 EMUI 上才有 ro.build.version.emui 属性
     */
    public static boolean isEMUI() {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return !TextUtils.isEmpty((String) properties.getMethod("get", String.class)
                    .invoke(null, "ro.build.version.emui"));
        } catch (Exception e) {
            return false;
        }
    }
}
