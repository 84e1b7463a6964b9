/*
 * Stand-in for the Huawei HMS SDK's ConnectionResult (obfuscated as b; not served here): the
 * error code of a failed connection or update.
 */
package com.huawei.hms.api;

public class b {
    private final int errorCode;

    public b(int errorCode) {
        this.errorCode = errorCode;
    }

    /** getErrorCode */
    public int a() {
        return errorCode;
    }
}
