// Stand-in for Google Sign-In's GoogleSignInAccount (play-services-auth; the sign-in service is not rebuilt):
// the account the host's sign-in screen answered with.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.text.TextUtils;

public class GoogleSignInAccount {
    private final String id;
    private final String idToken;
    private final String displayName;
    private final String email;

    GoogleSignInAccount(String id, String idToken, String displayName, String email) {
        this.id = id;
        this.idToken = idToken;
        this.displayName = displayName;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Account getAccount() {
        return new Account(TextUtils.isEmpty(email) ? id : email, "com.google");
    }
}
