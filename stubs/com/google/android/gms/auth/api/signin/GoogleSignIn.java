// Stand-in for Google Sign-In's GoogleSignIn entry point (play-services-auth; the sign-in service is not
// rebuilt). The signed-in account is kept in the app's SharedPreferences "stand_in_google_sign_in" until
// signOut. The host answers the sign-in intent with a result intent whose extras "id", "idToken",
// "displayName" and "email" describe the account; a missing result or id means the sign-in failed.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        if (options == null) {
            throw new NullPointerException("GoogleSignInOptions must not be null");
        }
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("id", null);
        return id == null ? null : new GoogleSignInAccount(id, prefs.getString("idToken", null),
                prefs.getString("displayName", null), prefs.getString("email", null));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || TextUtils.isEmpty(data.getStringExtra("id"))) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "Sign in cancelled")));
        }
        Context context = application();
        if (context == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, "No application")));
        }
        prefs(context).edit()
                .putString("id", data.getStringExtra("id"))
                .putString("idToken", data.getStringExtra("idToken"))
                .putString("displayName", data.getStringExtra("displayName"))
                .putString("email", data.getStringExtra("email"))
                .apply();
        return Tasks.forResult(getLastSignedInAccount(context));
    }

    static void forget(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("stand_in_google_sign_in", Context.MODE_PRIVATE);
    }

    /** The running application, as the real library reaches it without being handed a Context. */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
