package com.example.taimu.mode;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.xutils.common.util.LogUtil;

/**
 * 接口返回的公共部分：status 和 msg，status 为 "200" 表示成功
 */
public class BaseMode {

    private String msg;
    private String status;

    /**
     * 解析接口返回的 json，解析失败时返回一个不成功的空对象，不会返回 null
     */
    public static BaseMode init(String json) {
        BaseMode mode = null;
        try {
            mode = new Gson().fromJson(json, BaseMode.class);
        } catch (JsonParseException e) {
            LogUtil.e("解析错误 : " + e.getMessage());
        }
        return mode == null ? new BaseMode() : mode;
    }

    public boolean isOk() {
        return "200".equals(status);
    }

    public String getMsg() {
        return msg;
    }
}
