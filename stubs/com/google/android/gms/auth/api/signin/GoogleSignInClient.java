// Stand-in for Google Sign-In (a sign-in service, not served): the account signed in is the device's own.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    static final String ACCOUNT_TYPE = "com.google";
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    /** Names the device's first Google account, or none when the device has no such account. */
    public Intent getSignInIntent() {
        Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length > 0) {
            // Picks the first account with no screen shown; the library's intent opens Google's
            // sign-in UI.
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accounts[0].name);
        }
        return intent;
    }
}
