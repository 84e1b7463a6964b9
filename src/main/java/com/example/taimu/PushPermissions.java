/*
 * Holds the custom permission name the app uses for receiving MiPush messages.
 */
package com.example.taimu;

public final class PushPermissions {

    public static final class MipushPermission {
        public static final String MIPUSH_RECEIVE = "com.example.taimu.permission.MIPUSH_RECEIVE";

    }

}
