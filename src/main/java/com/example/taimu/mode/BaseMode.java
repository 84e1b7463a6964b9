/*
 * Parses the common status and message fields of a JSON response with Gson; isOk counts only the
 * exact string "200" as success, so a missing status gives false.
 */
package com.example.taimu.mode;

import com.google.gson.Gson;

/**
 * 接口返回的公共部分：status 和 msg，status 为 "200" 表示成功
 */
public class BaseMode {

    private String msg;
    private String status;

    /**
     * 解析接口返回的 json
     */
    public static BaseMode init(String json) {
        return new Gson().fromJson(json, BaseMode.class);
    }

    public boolean isOk() {
        return "200".equals(status);
    }

    public String getMsg() {
        return msg;
    }
}
