/*
 * Signs a user in with Google and then looks up their Play Games profile. login saves its callback
 * in a static field, builds sign-in options with the server client ID read from resources, and
 * tries a silent sign-in. If that fails, it launches the sign-in screen under RC_SIGN_IN, and the
 * host must pass the result to onActivityResult. Both paths end in handleSignInResult, which
 * stores the account and reports the ID token through the saved callback. getUserDetialInfo reads
 * that stored account, so it only works once a sign-in has completed on this same instance.
 */
package com.misarel.hei.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.misarel.hei.adapter.callback.ChannelSDKCallback;
import com.misarel.hei.adapter.callback.ChannelSDKLoginCallback;
import com.misarel.hei.adapter.callback.ChannelSDKUserDetialCallback;
import com.misarel.hei.adapter.entity.UserInfo;
import com.misarel.hei.adapter.function.AccountAdapterBase;
import com.misarel.hei.android.utils.HeLog;
import com.misarel.hei.android.utils.RR;

public class AccountAdapterGooglePlay extends AccountAdapterBase {
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code for the sign-in screen; onActivityResult handles only results carrying this
     * code.
     */
    public static final int RC_SIGN_IN = 2001;
    /**
     * Request code for the Play services error dialog; onActivityResult ignores results with this
     * code.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 2004;
    private GoogleSignInOptions signInOptions;
    /**
     * Set only by handleSignInResult; while it is null, getUserDetialInfo fails straight away.
     */
    private GoogleSignInAccount account;
    /**
     * Static so that handleSignInResult, reached later through onActivityResult, reports to the
     * callback of the latest login call; each login replaces it.
     */
    public static ChannelSDKLoginCallback loginCallback;

    /**
     * Returns true only when Play services report SUCCESS; if the problem is one the user can
     * resolve, it also shows the platform error dialog before returning false.
     */
    private boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean isLoggin(Context context) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return account != null;
    }

    @Override
    public boolean login(Activity activity, boolean isChange, String requestExtra, final ChannelSDKLoginCallback callback) {
        loginCallback = callback;
        // A failed check is only logged; login goes on regardless.
        if (!checkPlayServices(activity)) {
            HeLog.d(" Google,  need update GoogleService  ");
        }
        String serverClientId = RR.string(activity, "server_client_id");
        // An ID token cannot be requested without this ID, so login fails at once through the
        // callback.
        if (TextUtils.isEmpty(serverClientId)) {
            loginCallback.onFailed(0, "WEB Application OAuth 2.0 客户端 ID 未配置");
            return false;
        }

        HeLog.d("Google,  call login  " + serverClientId);

        // Configure Google Sign In
        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestIdToken(serverClientId)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(activity, signInOptions);
        //先判定是否已经登录
        Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
        // Binding the listener to the activity ties it to that activity's lifecycle.
        task.addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    // A successful silent sign-in reuses the cached account and shows no screen.
                    handleSignInResult(task);
                } else {
                    // 静默登录失败，显示登录界面
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    // The result reaches this adapter only if the host activity passes it to
                    // onActivityResult below.
                    activity.startActivityForResult(signInIntent, RC_SIGN_IN);
                    HeLog.i("Google silentSignIn  failed, need to sign-in explicitly using via UI");
                }
            }
        });
        // Always returns false; the real outcome reaches the caller later, only through the
        // callback.
        return false;
    }


    @Override
    public boolean logout(Activity activity, final ChannelSDKCallback callback) {
        // Google Sign Out. A login served from the cache made no client here, so one is made with
        // the default games options.
        if (mGoogleSignInClient == null) {
            mGoogleSignInClient = GoogleSignIn.getClient(activity, signInOptions != null ? signInOptions : GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        }
        // The task is not checked, so the callback gets (1, 0, "") whether or not the sign-out
        // succeeded.
        mGoogleSignInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                callback.onResult(1, 0, "");
            }
        });
        // Always false; completion is reported only through the callback.
        return false;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        HeLog.d("Google onActivityResult  requestCode = " + requestCode + "   resultCode = " + resultCode);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }


    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, which sends
            // control to the catch block.
            account = completedTask.getResult(ApiException.class);

            String idToken = account.getIdToken();

            // Only logs whether a token arrived, never the token itself.
            HeLog.d("Google  Login idToken : " + (TextUtils.isEmpty(idToken) ? "empty" : "received"));

            HeLog.d("Google Login result getId: " + account.getId());
            HeLog.d("Google Login result getDisplayName: " + account.getDisplayName());
            if (null != AccountAdapterGooglePlay.loginCallback) {
                // An account that comes back without an ID token counts as a failed login.
                if (TextUtils.isEmpty(idToken)) {
                    HeLog.d("Google onActivityResult Login failed");
                    AccountAdapterGooglePlay.loginCallback.onFailed(0, "");
                } else {
                    HeLog.d("Google onActivityResult Login " + account.getAccount().toString());
                    // The ID token is the first argument and the Google account ID the second; the
                    // third is always empty.
                    AccountAdapterGooglePlay.loginCallback.onLogin(account.getIdToken(), account.getId(), "");
                }
            }
        } catch (ApiException e) {
            e.printStackTrace();
            HeLog.d("Google 登录失败...." + e.getMessage());
            // The null check covers a sign-in result that arrives before any login call has set
            // the callback.
            if (loginCallback != null) {
                loginCallback.onFailed(0, "");
            }
        }
    }

    @Override
    public boolean needGetDetialInfo() {
        // Returns true, which signals that this adapter supplies more user details through
        // getUserDetialInfo.
        return true;
    }

    @Override
    public void getUserDetialInfo(Activity activity, final UserInfo user, final ChannelSDKUserDetialCallback callback) {
        if (account == null) {
            callback.onFailed( "There was a problem getting account!");
            return;
        }
        // The players client is built from the account stored by the last sign-in.
        PlayersClient playersClient = Games.getPlayersClient(activity, account);
        playersClient.getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>() {
            @Override
            public void onSuccess(Player player) {
                // A player without an icon has no icon URI, and so no head image path.
                String iconPath = player.getIconImageUri() == null ? null : player.getIconImageUri().getPath();
                HeLog.d("Google getCurrentPlayer getIconImageUri : " + iconPath);
                // Fills the caller's UserInfo in place and passes that same object to onSuccess.
                user.setChannelUserName(player.getDisplayName());
                user.setChannelUid(player.getPlayerId());
                user.setHeadimgurl(iconPath);
                callback.onSuccess(user);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The exception is not passed on; the caller always gets this fixed message.
                callback.onFailed("There was a problem getting the player id!");
            }
        });
    }
}
