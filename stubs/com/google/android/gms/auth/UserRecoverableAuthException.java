// Stand-in for Google Play services (a sign-in service, not served).
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        // Holds no recovery Intent, unlike the library's, whose getIntent() returns one.
        super(message);
    }
}
