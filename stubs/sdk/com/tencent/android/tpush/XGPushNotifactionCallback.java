/*
 * Stand-in for the Tencent XG push SDK (not served here): the callback that receives each
 * arriving notification instead of it being shown directly.
 */
package com.tencent.android.tpush;

public interface XGPushNotifactionCallback {
    void handleNotify(XGNotifaction xGNotifaction);
}
