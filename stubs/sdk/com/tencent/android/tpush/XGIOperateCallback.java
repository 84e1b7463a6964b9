/*
 * Stand-in for the Tencent XG push SDK (not served here): the answer to a registration,
 * onSuccess with the device token, or onFail with an error code and message.
 */
package com.tencent.android.tpush;

public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
