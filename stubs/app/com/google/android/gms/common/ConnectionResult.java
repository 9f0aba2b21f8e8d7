/*
 * Stand-in for the Play services client class of that name (see GoogleApiClient): the result a
 * failed connection reports.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
