/*
 * Wraps a Huawei HMS client built with the push API. The class registers itself for connection,
 * failure and update callbacks. Once the client reports connected, onConnected requests a push
 * token on a background thread, because the await call blocks. When a connection fails with an
 * error the user can resolve, it starts HMS's repair flow through the context, which must then be
 * an Activity. A static flag stops a second repair from starting while one is running.
 */
package com.example.taimu.push;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.xutils.common.util.LogUtil;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.push.HuaweiPush;

public class PushManager implements HuaweiApiAvailability.OnUpdateListener, HuaweiApiClient.ConnectionCallbacks, HuaweiApiClient.OnConnectionFailedListener{
    public final static int RESOLUTION_REQUEST_CODE = 1001;
    private HuaweiApiClient client;
    private Context context;
    private String token;
    /**
     * Static and public, so it is shared by every instance. It is set when a repair starts and
     * reset in onUpdateFailed.
     */
    public static boolean resolving = false;


    /**
     * The builder wires this object into all callbacks. The client is not connected here;
     * getClient exposes it for whoever connects it.
     */
    public PushManager(Context context){
        this.context = context;
        client = new HuaweiApiClient.Builder(context)
                .addApi(HuaweiPush.PUSH_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    public HuaweiApiClient getClient() {
        return client;
    }

    @Override
    public void onUpdateFailed(ConnectionResult result) {
        LogUtil.e("onUpdateFailed, ErrorCode: " + result.getErrorCode());
        resolving = false;
    }

    @Override
    public void onConnected() {
        // Checked again before getToken, which also checks and logs if the client has since
        // disconnected.
        if (client.isConnected()) {
           getToken();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        LogUtil.e("onConnectionSuspended, cause: " + cause + ", IsConnected: " + client.isConnected());
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        LogUtil.e("onConnectionFailed, ErrorCode: " + result.getErrorCode());
        // While a repair is in progress, further failures are only logged, so the repair UI is not
        // launched twice.
        if (resolving) {
            return;
        }
        // API Client异常时，尝试修复。
        int errorCode = result.getErrorCode();
        HuaweiApiAvailability hms = HuaweiApiAvailability.getInstance();
        // Only user-resolvable errors start a repair; the request code 1001 lets the hosting
        // activity tell that result apart. Other errors are just logged.
        if (hms.isUserResolvableError(errorCode)) {
            resolving = true;
            hms.resolveError((Activity)context, errorCode, RESOLUTION_REQUEST_CODE, this);
        }

    }



    /**
     * 开启子线程，进行getToken操作
     */
    private void getToken() {
        if (!client.isConnected()) {
            LogUtil.e("get token failed, HMS is disconnect.");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker thread until HMS answers; the result of await is not read
                // here.
                HuaweiPush.HuaweiPushApi.getToken(client).await();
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
                    // Skips the call and logs when there is no token or no client. Any exception
                    // from HMS is caught and logged so the worker thread ends quietly.
                    if (!TextUtils.isEmpty(token) && null != client) {
                        HuaweiPush.HuaweiPushApi.deleteToken(client, token);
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
        // Needs a connected client; otherwise it logs and returns without starting a thread.
        if (!client.isConnected()) {
            LogUtil.e("get push state failed, HMS is disconnect.");
            return;
        }

        new Thread() {
            @Override
            public void run() {
                HuaweiPush.HuaweiPushApi.getPushState(client);
            }
        }.start();
    }

}
