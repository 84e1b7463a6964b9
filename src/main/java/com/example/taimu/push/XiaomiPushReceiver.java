/*
 * Handles Xiaomi push callbacks: the registration id is reported together with the user name
 * stored under "username" in the "CONFIG" preferences, and the content of each pass-through
 * message is parsed as JSON and shown as a notification.
 */
package com.example.taimu.push;

import android.content.Context;

import com.example.taimu.utils.SharePreferenceUtils;
import com.example.taimu.utils.Utils;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

/**
 * 小米推送: 注册得到的 regId 交给 MainActivity 上传, 透传消息显示为系统通知
 */
public class XiaomiPushReceiver extends PushMessageReceiver {

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        // The registration id comes from the first command argument of the register result.
        String regId = message.getCommandArguments().get(0);
        Utils.PushRegisterSuccess(new SharePreferenceUtils(context, "CONFIG").getString("username"), regId);
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        try {
            // Content that fails to parse as a JSON object is logged and dropped, so no
            // notification appears.
            Utils.CreateNotification(context, new JSONObject(message.getContent()), null);
        } catch (JSONException e) {
            LogUtil.e("小米透传消息: " + e.getMessage());
        }
    }
}
