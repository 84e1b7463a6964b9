/*
 * Stand-in for the Xiaomi push SDK (not served here): one pass-through message; its content is
 * the text that the sender pushed.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private final String content;

    MiPushMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
