/*
 * Stand-in for the Huawei HMS push API (HuaweiPush, obfuscated as d; not served here). There is
 * no push server on this machine: a token request on a connected client is answered with a
 * locally generated token, kept in memory per client until it is deleted, and sent to the app's
 * receiver (the one its manifest declares for REGISTRATION). A pass-through message arrives only
 * through a test's own call to deliver(context, message).
 */
package com.huawei.hms.support.api.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class d {
    /** PUSH_API: the API to build the client with */
    public static final com.huawei.hms.api.d.Api a = new com.huawei.hms.api.d.Api();

    /** HuaweiPushApi */
    public static final PushApi b = new PushApi();

    private static final Map<com.huawei.hms.api.d, String> tokens = new WeakHashMap<com.huawei.hms.api.d, String>();
    private static String lastToken;

    private d() {
    }

    public static final class PushApi {
        private PushApi() {
        }

        /** getToken: the pending request; its c() waits for the answer */
        public TokenRequest a(com.huawei.hms.api.d client) {
            return new TokenRequest(client);
        }

        /** deleteToken */
        public void a(com.huawei.hms.api.d client, String token) {
            synchronized (tokens) {
                if (token == null || !token.equals(tokens.get(client))) {
                    throw new IllegalArgumentException("unknown token");
                }
                tokens.remove(client);
            }
        }

        /** getPushState: whether the client holds a token */
        public boolean c(com.huawei.hms.api.d client) {
            synchronized (tokens) {
                return client.c() && tokens.containsKey(client);
            }
        }
    }

    /** A pending token request (PendingResult). */
    public static final class TokenRequest {
        private final com.huawei.hms.api.d client;

        private TokenRequest(com.huawei.hms.api.d client) {
            this.client = client;
        }

        /** await: the client's token, or null when the client is not connected */
        public String c() {
            if (!client.c()) {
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
