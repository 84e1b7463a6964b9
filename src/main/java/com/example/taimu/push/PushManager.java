package com.example.taimu.push;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.xutils.common.util.LogUtil;
import com.huawei.hms.api.b;
import com.huawei.hms.api.c;
import com.huawei.hms.api.d;

public class PushManager implements com.huawei.hms.api.c.a, d.b, d.c{
    public final static int RESOLUTION_REQUEST_CODE = 1001;
    private d client;
    private Context context;
    private String token;
    public static boolean resolving = false;


    public PushManager(Context context){
        this.context = context;
        client = new d.a(context)
                .a(com.huawei.hms.support.api.push.d.a)
                .a((d.b) this)
                .a((d.c) this)
                .a();
    }

    public d getClient() {
        return client;
    }

    @Override
    public void a(b b) {
        LogUtil.e("onUpdateFailed, ErrorCode: " + b.a());
        resolving = false;
    }

    @Override
    public void b() {
        if (client.c()) {
           getToken();
        }
    }

    @Override
    public void a(int i) {
        LogUtil.e("onConnectionSuspended, cause: " + i + ", IsConnected: " + client.c());
    }

    @Override
    public void b(@NonNull b b) {
        LogUtil.e("onConnectionFailed, ErrorCode: " + b.a());
        if (resolving) {
            return;
        }
        // API Client异常时，尝试修复。
        int errorCode = b.a();
        c hms = c.a();
        if (hms.a(errorCode)) {
            resolving = true;
            hms.a((Activity)context, errorCode, RESOLUTION_REQUEST_CODE, this);
        }

    }



    /**
     * 开启子线程，进行getToken操作
     */
    private void getToken() {
        if (!client.c()) {
            LogUtil.e("get token failed, HMS is disconnect.");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                com.huawei.hms.support.api.push.d.b.a(client).c();
            }
        }).start();
    }

    /**
     * 删除Token操作
     */
    private void deleteToken() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String token1 = token;
                    if (!TextUtils.isEmpty(token1) && null != client) {
                        com.huawei.hms.support.api.push.d.b.a(client, token1);
                    } else {
                        LogUtil.e("delete token's params is invalid.");
                    }
                } catch (Exception e) {
                    LogUtil.e("delete token exception, " + e.toString());
                }
            }
        }.start();
    }


    /**
     * 查询Push通道接口
     */
    private void queryPushState() {
        if (!client.c()) {
            LogUtil.e("get push state failed, HMS is disconnect.");
            return;
        }

        new Thread() {
            @Override
            public void run() {
                com.huawei.hms.support.api.push.d.b.c(client);
            }
        }.start();
    }

}
