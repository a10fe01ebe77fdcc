// Stand-in for Google Sign-In (a sign-in service, not served): the account signed in is the device's own.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    /** The status code of a cancelled sign-in. */
    static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // The options are ignored here.
        return new GoogleSignInClient(activity);
    }

    /** Succeeds with the account the sign-in intent names, and fails as cancelled without one. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Only the account-name extra is read, not a sign-in result as in the library.
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        return Task.forResult(new GoogleSignInAccount(new Account(name, GoogleSignInClient.ACCOUNT_TYPE)));
    }
}
