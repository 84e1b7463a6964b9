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
        // A null or empty property means not EMUI.
        return !TextUtils.isEmpty(Utils.getSystemProperty("ro.build.version.emui"));
    }
}
