/*
 * Stand-in for the Huawei HMS push API (HuaweiPush, obfuscated as d; not served here). There is
 * no push server on this machine: a token request on a connected client is answered with a
 * locally generated token, kept in memory per client until it is deleted.
 */
package com.huawei.hms.support.api.push;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class d {
    /** PUSH_API: the API to build the client with */
    public static final com.huawei.hms.api.d.Api a = new com.huawei.hms.api.d.Api("HuaweiPush.API");

    /** HuaweiPushApi */
    public static final PushApi b = new PushApi();

    private static final Map<com.huawei.hms.api.d, String> tokens = new WeakHashMap<com.huawei.hms.api.d, String>();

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
                return token;
            }
        }
    }
}
