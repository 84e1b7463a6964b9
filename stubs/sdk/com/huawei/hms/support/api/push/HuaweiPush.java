/*
 * Stand-in for the Huawei HMS push API (HuaweiPush, not served here). There is no push server on
 * this machine: a token request on a connected client is answered with a locally generated token,
 * kept in memory per client until it is deleted, and sent to the app's receiver (the one its
 * manifest declares for REGISTRATION). A pass-through message arrives only through a test's own
 * call to deliver(context, message).
 */
package com.huawei.hms.support.api.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.huawei.hms.api.HuaweiApiClient;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class HuaweiPush {
    /** The API to build the client with. */
    public static final HuaweiApiClient.Api PUSH_API = new HuaweiApiClient.Api();

    public static final PushApi HuaweiPushApi = new PushApi();

    private static final Map<HuaweiApiClient, String> tokens = new WeakHashMap<HuaweiApiClient, String>();
    private static String lastToken;

    private HuaweiPush() {
    }

    public static final class PushApi {
        private PushApi() {
        }

        /** The pending request; its await() waits for the answer. */
        public TokenRequest getToken(HuaweiApiClient client) {
            return new TokenRequest(client);
        }

        public void deleteToken(HuaweiApiClient client, String token) {
            synchronized (tokens) {
                if (token == null || !token.equals(tokens.get(client))) {
                    throw new IllegalArgumentException("unknown token");
                }
                tokens.remove(client);
            }
        }

        /** Whether the client holds a token. */
        public boolean getPushState(HuaweiApiClient client) {
            synchronized (tokens) {
                return client.isConnected() && tokens.containsKey(client);
            }
        }
    }

    /** A pending token request (PendingResult). */
    public static final class TokenRequest {
        private final HuaweiApiClient client;

        private TokenRequest(HuaweiApiClient client) {
            this.client = client;
        }

        /** The client's token, or null when the client is not connected. */
        public String await() {
            if (!client.isConnected()) {
                return null;
            }
            synchronized (tokens) {
                String token = tokens.get(client);
                if (token == null) {
                    token = UUID.randomUUID().toString().replace("-", "");
                    tokens.put(client, token);
                }
                lastToken = token;
                send(client.getContext(), new Intent(PushReceiver.REGISTRATION), token);
                return token;
            }
        }
    }

    /**
     * Test hook: a pass-through message arrives for the app, under the token issued last. Nothing
     * arrives before a token was issued: returns whether it was delivered.
     */
    public static boolean deliver(Context context, byte[] message) {
        String token;
        synchronized (tokens) {
            if (lastToken == null) {
                return false;
            }
            token = lastToken;
        }
        send(context, new Intent(PushReceiver.RECEIVE).putExtra(PushReceiver.EXTRA_MESSAGE, message), token);
        return true;
    }

    /** Sends the intent to each receiver that the app declares for its action. */
    private static void send(Context context, Intent intent, String token) {
        intent.setPackage(context.getPackageName()).putExtra(PushReceiver.EXTRA_TOKEN, token);
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            context.sendBroadcast(new Intent(intent).setClassName(context, receiver.activityInfo.name));
        }
    }
}
