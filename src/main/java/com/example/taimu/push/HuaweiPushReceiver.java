/*
 * Handles Huawei push callbacks: a new token is reported together with the user name stored under
 * "username" in the "CONFIG" preferences, and each pass-through message is parsed as JSON and
 * shown as a notification.
 */
package com.example.taimu.push;

import android.content.Context;

import com.example.taimu.utils.SharePreferenceUtils;
import com.example.taimu.utils.Utils;
import com.huawei.hms.support.api.push.PushReceiver;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

import java.io.UnsupportedEncodingException;

/**
 * 华为推送: PushManager 请求的 token 交给 MainActivity 上传, 透传消息显示为系统通知
 */
public class HuaweiPushReceiver extends PushReceiver {

    @Override
    public void onToken(Context context, String token) {
        Utils.PushRegisterSuccess(new SharePreferenceUtils(context, "CONFIG").getString("username"), token);
    }

    @Override
    public void onPushMsg(Context context, byte[] msg, String token) {
        try {
            // The bytes are decoded as UTF-8 before parsing; a message that is not a JSON object
            // is only logged, so no notification appears.
            Utils.CreateNotification(context, new JSONObject(new String(msg, "UTF-8")), null);
        } catch (JSONException | UnsupportedEncodingException e) {
            LogUtil.e("华为透传消息: " + e.getMessage());
        }
    }
}
