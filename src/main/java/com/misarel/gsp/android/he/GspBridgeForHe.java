/*
 * Lets a user log in through one of several login platforms that are configured by name and
 * instantiated by reflection, and forwards each platform's results to the shared bridge callback.
 * init builds the name-to-platform map and must run before any login call. A login starts by name,
 * from the single configured platform, or from a chooser dialog. The chosen platform is kept as
 * the current one, and the isLogin flag is switched by the platform's own success callbacks. The
 * flag blocks a second login until a logout succeeds.
 */
package com.misarel.gsp.android.he;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.misarel.gsp.android.R;
import com.misarel.gsp.android.bridge.GspBridge;
import com.misarel.gsp.android.config.GspResConfig;
import com.misarel.gsp.android.utils.HeLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GspBridgeForHe extends GspBridge {
    private static final String TAG = "GspBridgeForHe";
    private String currentLoginPlatformName;

    private Map<String, LoginPlatform> loginPlatformMap;
    private LoginPlatform currentLoginPlatform;
    private boolean isLogin;

    /**
     * Builds the callback handed to one platform during init, so the platform's name is captured
     * for the prefix. Most events pass straight to gspBridgeCallback; the login and logout
     * successes also flip isLogin.
     */
    LoginPlatform.LoginPlatformCallback createLoginPlatformCallback(final String platformName) {
        return new LoginPlatform.LoginPlatformCallback() {
            @Override
            public void onLoginSuccess(String userId, String token, String userAttachedInfo) {
                isLogin = true;

                // Prefix userId and token with platformName.
                String mUserId = userId, mToken = token;
                // The userId is prefixed only when present, so a null userId stays null, while the
                // token is always prefixed. For example, platform "p" with token "t" becomes
                // "p:t".
                if (userId != null)
                    mUserId = platformName + ":" + userId;
                mToken = platformName + ":" + token;

                gspBridgeCallback.onLoginSuccess(mUserId, mToken, userAttachedInfo);
            }

            @Override
            public void onLoginFailure() {
                gspBridgeCallback.onLoginFailure();
            }

            @Override
            public void onLoginAbort() {
                gspBridgeCallback.onLoginAbort();
            }

            @Override
            public void onLogoutSuccess() {
                isLogin = false;

                gspBridgeCallback.onLogoutSuccess();
            }

            @Override
            public void onLogoutFailure() {
                gspBridgeCallback.onLogoutFailure();
            }

            @Override
            public void onRefreshToken(String userId, String token, String userAttachedInfo) {
                // Token refresh is not supported for these platforms, so a refresh report fails
                // loudly instead of being passed on.
                throw new NoSuchMethodError("Unsupport onRefreshToken on HE platform");
            }
        };
    }

    public String getCurrentLoginPlatformName() {
        return currentLoginPlatformName;
    }

    @Override
    public void init() {
        // Both failure paths throw, so the bridge never runs with an empty or partly built
        // platform map.
        String[] heLoginPlatforms = GspResConfig.getHeLoginPlatforms(activity);
        if (heLoginPlatforms.length == 0) {
            HeLog.e("No login platforms");
            throw new RuntimeException("msg");
        }

        loginPlatformMap = new HashMap<String, LoginPlatform>(heLoginPlatforms.length);
        for (String platformName : heLoginPlatforms) {
            String platformClassNmae = GspResConfig.getHeLoginPlatformClassName(activity, platformName);
            try {
                // Each configured class must be loadable and have a public no-argument
                // constructor. Any failure here, including an exception thrown by the platform's
                // own init, aborts the whole init.
                LoginPlatform loginPlatform = (LoginPlatform) Class.forName(platformClassNmae).newInstance();
                loginPlatform.init(activity, createLoginPlatformCallback(platformName));
                loginPlatformMap.put(platformName, loginPlatform);
            } catch (Exception e) {
                HeLog.e(TAG, "Unable to find login platform:" + platformName + " for class:" + platformClassNmae, e);
                throw new RuntimeException("msg");
            }
        }

        isLogin = false;
    }

    @Override
    public void login(String platformName) {
        // The flag is set only by a platform's login success, so a login still in progress does
        // not block this check.
        if (isLogin) {
            HeLog.e(TAG, "User has login into platform:" + currentLoginPlatformName + ", please logout first", null);
            gspBridgeCallback.onLoginFailure();
            return;
        }

        LoginPlatform loginPlatform = loginPlatformMap.get(platformName);
        if (loginPlatform == null) {
            HeLog.e("Unable to find platform:" + platformName);
            gspBridgeCallback.onLoginFailure();
            return;
        }

        currentLoginPlatform = loginPlatform;
        currentLoginPlatformName = platformName;
        // Only the platform's login call is moved to the UI thread. The current platform is
        // recorded first, on the calling thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentLoginPlatform.login();
            }
        });
    }

    protected void showChoosePlatformDialog() {
        String[] heLoginPlatforms = GspResConfig.getHeLoginPlatforms(activity);
        List<ButtonInfo> buttonInfos = new ArrayList<ButtonInfo>(heLoginPlatforms.length);
        for (final String platformName : heLoginPlatforms) {
            // Every configured name was put into the map during init, so the lookup finds a
            // platform as long as the configuration is unchanged.
            final LoginPlatform platform = loginPlatformMap.get(platformName);
            String displayName = platform.getDisplayName();
            int iconId = platform.getIconResId();

            buttonInfos.add(new ButtonInfo(platformName, displayName, iconId, new Runnable() {
                @Override
                public void run() {
                    // The chosen platform is the current one, as for a login by name.
                    currentLoginPlatform = platform;
                    currentLoginPlatformName = platformName;
                    platform.login();
                }
            }));
        }

        new ChooseDialog(activity, R.layout.gsp_he_login_platform_choose_dialog,buttonInfos).show();
    }

    @Override
    protected void loginInUIThread() {
        if (isLogin) {
            HeLog.e(TAG, "User has login into platform:" + currentLoginPlatformName + ", please logout first", null);
            gspBridgeCallback.onLoginFailure();
            return;
        }

        // The dialog is the fallback when no platform is current and the map does not hold exactly
        // one entry. For example, with platforms "a" and "b" and none current, the dialog opens.
        boolean isChoose = true;
        if (currentLoginPlatform != null) {
            isChoose = false;
            currentLoginPlatform.login();
        } else if(loginPlatformMap.size() == 1){
            // The loop only takes the single entry; the break ends it after the first pass.
            for (Map.Entry<String, LoginPlatform> entry : loginPlatformMap.entrySet()) {
                isChoose = false;
                currentLoginPlatform = entry.getValue();
                currentLoginPlatformName = entry.getKey();
                currentLoginPlatform.login();

                break;
            }
        }

        if(isChoose) {
            showChoosePlatformDialog();
        }
    }

    @Override
    protected void loginInUIThread(String viewId) {
        if (isLogin) {
            HeLog.e("User has login into platform:" + currentLoginPlatformName + ", please logout first");
            gspBridgeCallback.onLoginFailure();
            return;
        }

        // A platform that is already current takes precedence, so viewId is used only when no
        // platform has been chosen yet.
        if (currentLoginPlatform != null) {
            currentLoginPlatform.login();
        } else {
            // viewId is used directly as a platform name key in the map.
            if(loginPlatformMap.containsKey(viewId)) {
                currentLoginPlatform = loginPlatformMap.get(viewId);
                currentLoginPlatformName = viewId;
                currentLoginPlatform.login();
            }else {
                HeLog.e("gsp.xml not config the platform:" + viewId + ", please config first");
                gspBridgeCallback.onLoginFailure();
            }
        }
    }

    @Override
    protected void switchAccountInUIThread() {
        // Needs a platform to have been chosen by an earlier login. isLogin is cleared later, when
        // the platform reports logout success through its callback.
        currentLoginPlatform.logout();
    }

    @Override
    protected void exitInUIThread() {
        gspBridgeCallback.onNoSDKExit();
    }

    /**
     * Holds the data for one chooser button. The name becomes the button's view tag, and the
     * handler runs when the button is clicked.
     */
    public static class ButtonInfo {
        private String name;
        private String displayName;
        private int icon;
        private Runnable onClickHandler;

        public ButtonInfo(String name, String displayName, int icon, Runnable onClickHandler) {
            this.name = name;
            this.displayName = displayName;
            this.icon = icon;
            this.onClickHandler = onClickHandler;
        }

        public int getIcon() {
            return icon;
        }

        public Runnable getOnClickHandler() {
            return onClickHandler;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getName() {
            return name;
        }
    }

    private class ChooseDialog extends Dialog {
        private List<ButtonInfo> buttonInfos;
        private int resourceId;

        public ChooseDialog(Context context, int resourceId, List<ButtonInfo> buttonInfos) {
            super(context);
            this.resourceId = resourceId;
            this.buttonInfos = buttonInfos;
        }

        private Button createButton(ButtonInfo buttonInfo) {
            Button button = new Button(getContext());

            Drawable icon = getContext().getResources().getDrawable(buttonInfo.getIcon());
            // The icon is drawn at a fixed 48 by 48 pixel size to the left of the text.
            icon.setBounds(0, 0, 48, 48);
            button.setCompoundDrawables(icon, null, null, null);
            button.setText(buttonInfo.getDisplayName());
            return button;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(resourceId);

            // The layout resource must contain a LinearLayout with this id; the buttons are added
            // to it in configuration order.
            LinearLayout layout = (LinearLayout)findViewById(R.id.layoutButtons);

            for(final ButtonInfo info : buttonInfos) {
                final Runnable clickHandler = info.getOnClickHandler();
                View button = createButton(info);
                button.setTag(info.getName());
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog closes before the handler starts the platform login.
                        dismiss();
                        clickHandler.run();
                    }
                });
                layout.addView(button);
            }
        }
    }
}
