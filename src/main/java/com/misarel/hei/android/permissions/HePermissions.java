package com.misarel.hei.android.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.misarel.hei.android.utils.HeLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 动态权限申请
 * <p>
 * HePermissions.with(activity).constantRequest().permission(...).request(onPermission) asks the
 * activity for the permissions not yet granted. The activity hands the answer to
 * {@link #onRequestPermissionsResult}, which tells the OnPermission: all granted, part granted
 * (hasPermission with isAll false, then noPermission), or denied, where quick is true when a
 * permission is denied for good (the system would no longer show a rationale; never after a
 * cancelled request). With constantRequest the permissions denied but not for good are asked
 * again, unless the request was cancelled.
 */
public class HePermissions {

    private static final String TAG = "[HePermissions] ";
    private static final Map<Integer, HePermissions> pendingRequests = new HashMap<>();
    private static int nextRequestCode = 1000;

    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();
    private boolean constant;
    private OnPermission callback;
    private List<String> asked;
    private final List<String> refused = new ArrayList<>();

    private HePermissions(Activity activity) {
        this.activity = activity;
    }

    public static HePermissions with(Activity activity) {
        return new HePermissions(activity);
    }

    /**
     * 被拒绝后继续申请，直到授权或者永久拒绝
     */
    public HePermissions constantRequest() {
        constant = true;
        return this;
    }

    public HePermissions permission(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public void request(OnPermission callback) {
        this.callback = callback;
        List<String> denied = getDenied(activity, permissions);
        if (denied.isEmpty()) {
            callback.hasPermission(new ArrayList<>(permissions), true);
        } else {
            ask(denied);
        }
    }

    private void ask(List<String> perms) {
        asked = perms;
        int requestCode = nextRequestCode++;
        pendingRequests.put(requestCode, this);
        HeLog.d(TAG + " request " + perms + ", requestCode = " + requestCode);
        activity.requestPermissions(perms.toArray(new String[0]), requestCode);
    }

    /**
     * The activity's permission answer. Codes of other requests are ignored.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        HePermissions request = pendingRequests.remove(requestCode);
        if (request == null) {
            return;
        }
        List<String> answered = Arrays.asList(permissions);
        List<String> askAgain = new ArrayList<>();
        for (String permission : request.asked) {
            int index = answered.indexOf(permission);
            if (index < 0 || grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                // An empty answer is a cancelled request: a denial, not a refusal for good.
                if (permissions.length == 0 || activity.shouldShowRequestPermissionRationale(permission)) {
                    askAgain.add(permission);
                } else {
                    request.refused.add(permission);
                }
            }
        }
        List<String> denied = new ArrayList<>(request.refused);
        denied.addAll(askAgain);
        List<String> granted = new ArrayList<>(request.permissions);
        granted.removeAll(denied);
        HeLog.d(TAG + " result, granted = " + granted + ", denied = " + denied);
        if (denied.isEmpty()) {
            request.callback.hasPermission(granted, true);
            return;
        }
        if (!granted.isEmpty()) {
            request.callback.hasPermission(granted, false);
        }
        request.callback.noPermission(denied, !request.refused.isEmpty());
        // An empty answer is a cancelled request: asking again at once would be cancelled as well.
        if (request.constant && !askAgain.isEmpty() && permissions.length > 0) {
            request.ask(askAgain);
        }
    }

    /**
     * 跳转到应用的系统设置页面
     */
    public static void gotoPermissionSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static boolean isHasPermission(Context context, String... permissions) {
        return getDenied(context, Arrays.asList(permissions)).isEmpty();
    }

    private static List<String> getDenied(Context context, List<String> permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }
}
