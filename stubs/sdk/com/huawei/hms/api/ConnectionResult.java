/*
 * Stand-in for the Huawei HMS SDK's ConnectionResult (not served here): the error code of a
 * failed connection or update.
 */
package com.huawei.hms.api;

public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
