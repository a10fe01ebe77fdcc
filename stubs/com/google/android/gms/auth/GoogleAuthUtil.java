// Stand-in for Google Play services' token source (a sign-in service, not served): what GoogleAccountCredential calls.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /** A token for an account of this device and the scope asked for. */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                String grant = accountName + " " + scope;
                // Encodes the name and scope locally; the library fetches an OAuth token from
                // Google's servers.
                return Base64.encodeToString(grant.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void clearToken(Context context, String token) {
    }
}
