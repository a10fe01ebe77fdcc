// Stand-in for Google Sign-In (a sign-in service, not served): the account signed in is the device's own.
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
