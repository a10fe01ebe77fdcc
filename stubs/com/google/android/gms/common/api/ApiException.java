// Stand-in for Google Sign-In (a sign-in service, not served): the account signed in is the device's own.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        // Takes a bare code; the library's constructor takes a Status.
        super(String.valueOf(statusCode));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
