/*
 * Adapts the xUtils string callback so that subclasses write only onSucces, which gets the raw
 * response body; errors are logged by default, and cancel and finish do nothing.
 */
package com.example.taimu.utils;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;

/**
 * 网络请求回调，成功时交给 onSucces 处理
 */
public abstract class MyCallback implements Callback.CommonCallback<String> {

    @Override
    public void onSuccess(String result) {
        onSucces(result);
    }

    public abstract void onSucces(String result);

    /**
     * 默认只记录错误，需要提示或恢复界面时重写
     */
    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        LogUtil.e("请求失败 : " + ex, ex);
    }

    @Override
    public void onCancelled(CancelledException cex) {

    }

    @Override
    public void onFinished() {

    }
}
