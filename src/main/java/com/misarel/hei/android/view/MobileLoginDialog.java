/*
 * Collects a phone number and a verification code in a dialog, asks HeSDKUserCenterHelper for the
 * code and logs in with it, and reports the result to listeners the caller sets. onCreate must
 * inflate the layout before initView looks up the widgets, and initView must run before initEvent
 * attaches click handlers to them. The get-code button checks the number and calls getVerifyCode.
 * The submit button calls loginWithMobile, which hands success data to the confirm listener and
 * shows a toast on failure. Neither the close button nor a login result dismisses the dialog here;
 * the caller's listeners decide that.
 */
package com.misarel.hei.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.misarel.hei.android.HeSDKBuilder;
import com.misarel.hei.android.okhttp.util.Parameter;
import com.misarel.hei.android.utils.HeLog;
import com.misarel.hei.android.utils.RegexUtils;
import com.misarel.hei.core.R;
import com.misarel.hei.net.callback.HeSDKNetCallback;
import com.misarel.hei.net.usercenter.HeSDKUserCenterHelper;

/**
 * 手机登录Dialog
 */
public class MobileLoginDialog extends Dialog {

    private static final String TAG = "[MobileLoginDialog]  ";

    /**
     * The context given to the constructor, used for the network requests and the failure toasts.
     */
    private Context context;
    //点击取消执行方法
    private onCancelClickListener noOnclickListener;

    //点击确定执行方法
    private onConfrimClickListener yesOnclickListener;

    /**
     * Optional; with no listener set, the close button does nothing at all.
     */
    public void setOnCancelClickListener(onCancelClickListener noOnclickListener) {
        this.noOnclickListener = noOnclickListener;
    }

    /**
     * Optional; with no listener set, a successful login is only logged.
     */
    public void setOnConfirmclickListener(onConfrimClickListener yesOnclickListener) {
        this.yesOnclickListener = yesOnclickListener;
    }

    private EditText phoneNum;
    private EditText phoneCode;
    private TextView getCode;
    private ImageButton close;
    private TextView submit;

    /**
     * 手机登录界面Dialog
     *
     * @param context 上下文
     */
    public MobileLoginDialog(Context context) {
        // Applies R.style.HeDialog as the dialog's theme.
        super(context, R.style.HeDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.he_login_phonenum);

        //点击外部区域是否不自动关闭
        setCanceledOnTouchOutside(false);

        initView();

        initEvent();
    }

    private void initEvent() {
        //确定
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String num = phoneNum.getText().toString();
                String code = phoneCode.getText().toString();
                // If either field is empty the click does nothing. The number's format is not
                // checked here, only on the get-code click.
                if (TextUtils.isEmpty(num) || TextUtils.isEmpty(code)) {
                    return;
                }
                loginWithMobile(num, code);
            }
        });

        //关闭窗口
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noOnclickListener != null) {
                    noOnclickListener.onCloseClick();
                }
            }
        });

        //点击获取验证码
        getCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String num = phoneNum.getText().toString();
                // Only a number that RegexUtils.isMobile accepts is sent. Otherwise the click is
                // only logged and the user sees nothing.
                if (RegexUtils.isMobile(num)) {
                    HeLog.d(TAG + "点击获取验证码");
                    getVerifyCode(num);
                } else {
                    HeLog.d(TAG + "手机号格式错误");
                }
            }
        });

    }

    private void initView() {
        phoneNum = (EditText) findViewById(R.id.he_login_et_num);
        phoneCode = (EditText) findViewById(R.id.he_login_et_code);
        close = (ImageButton) findViewById(R.id.he_login_btn_close);
        submit = (TextView) findViewById(R.id.he_login_btn_confirm);
        getCode = (TextView) findViewById(R.id.he_login_tv_code);
    }


    private void getVerifyCode(String num) {

        // platform and appId come from the HeSDKBuilder singleton, and channelName is fixed to
        // mobile. loginWithMobile sends the same four keys plus code.
        Parameter parameter = new Parameter();
        parameter.add("platform", HeSDKBuilder.getInstance().getDcPlatform());
        parameter.add("channelName", "mobile");
        parameter.add("appId", HeSDKBuilder.getInstance().getAppId());
        parameter.add("phone", num);

        HeSDKUserCenterHelper.getInstance().getVerifyCode(context, parameter, new HeSDKNetCallback() {
            @Override
            public void onResult(ResultCode code, final String data) {
                if (code == ResultCode.SUCCESS) {
                    HeLog.d(TAG + "获取验证码成功");
                } else {
                    HeLog.d(TAG + "获取验证码失败");
                    // On failure the returned data is shown to the user as the toast text.
                    Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void loginWithMobile(String num, String code) {

        Parameter parameter = new Parameter();
        parameter.add("platform", HeSDKBuilder.getInstance().getDcPlatform());
        parameter.add("channelName", "mobile");
        parameter.add("appId", HeSDKBuilder.getInstance().getAppId());
        parameter.add("phone", num);
        parameter.add("code", code);

        HeSDKUserCenterHelper.getInstance().loginUserCenter(context, parameter, new HeSDKNetCallback() {
            @Override
            public void onResult(ResultCode code, String data) {
                if (code == ResultCode.SUCCESS) {
                    HeLog.d(TAG + "登录成功");
                    if (yesOnclickListener != null) {
                        // The data string from the response is passed on unchanged; this dialog
                        // does not parse it.
                        yesOnclickListener.onConfrimClick(data);
                    }
                } else {
                    HeLog.d(TAG + "登录失败");
                    Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public interface onCancelClickListener {
        void onCloseClick();
    }

    public interface onConfrimClickListener {
        void onConfrimClick(String data);
    }
}
