/*
 * Collects a name and an ID number in a dialog, checks them locally and sends them through
 * HeSDKUserCenterHelper.getRealName. It then reports the outcome and the returned age to a confirm
 * listener. onCreate inflates the layout, then initView finds the widgets and initEvent wires
 * submit and close, in that order because each step uses the one before. Submit reaches realName
 * only when both fields are filled, the name passes RegexUtils.checkChinese and the number passes
 * RegexUtils.checkIdCard. The close button only forwards to the cancel listener and does not
 * dismiss the dialog.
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
 * 实名验证Dialog
 */
public class NameVarifyDialog extends Dialog {

    private static final String TAG = "[NameVarifyDialog]  ";

    /**
     * The constructor's context, used for the request and the failure toasts.
     */
    private Context context;
    //点击取消执行方法
    private onCancelClickListener noOnclickListener;

    //点击确定执行方法
    private onConfrimClickListener yesOnclickListener;

    public void setOnCancelClickListener(onCancelClickListener noOnclickListener) {
        this.noOnclickListener = noOnclickListener;
    }

    public void setOnConfirmclickListener(onConfrimClickListener yesOnclickListener) {
        this.yesOnclickListener = yesOnclickListener;
    }

    private EditText name;
    private EditText idNum;
    private ImageButton close;
    private TextView submit;

    /**
     * 实名验证界面Dialog
     *
     * @param context 上下文
     */
    public NameVarifyDialog(Context context) {
        super(context, R.style.HeDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.he_nameverify);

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
                String name_text = name.getText().toString();
                String num = idNum.getText().toString();
                // Checks run in order (empty fields, then name, then ID) and stop at the first
                // failure. Failures are only logged, with no message shown to the user.
                if (TextUtils.isEmpty(name_text) || TextUtils.isEmpty(num)) {
                    return;
                }
                if (!RegexUtils.checkChinese(name_text)) {
                    HeLog.d(TAG + "请输入中文汉字");
                    return;
                }
                if (!RegexUtils.checkIdCard(num)) {
                    HeLog.d(TAG + "身份证号格式不正确");
                    return;
                }
                realName(num, name_text);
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

    }

    private void initView() {
        name = (EditText) findViewById(R.id.he_verify_et_name);
        idNum = (EditText) findViewById(R.id.he_verify_et_id);
        close = (ImageButton) findViewById(R.id.he_verify_btn_close);
        submit = (TextView) findViewById(R.id.he_verify_btn_confirm);
    }


    private void realName(String num, String name) {

        Parameter parameter = new Parameter();
        // Sends only appId, idNum and name; there is no platform or channelName, unlike the mobile
        // login requests.
        parameter.add("appId", HeSDKBuilder.getInstance().getAppId());
        parameter.add("idNum", num);
        parameter.add("name", name);

        HeSDKUserCenterHelper.getInstance().getRealName(context, parameter, new HeSDKNetCallback() {
            @Override
            public void onResult(ResultCode code, final String data) {
                if (code == ResultCode.SUCCESS) {
                    HeLog.d(TAG + "实名成功 " + data);

                    if (yesOnclickListener != null) {
                        // data is parsed as the age, so "18" gives 18. Integer.valueOf throws
                        // NumberFormatException for text that is not a decimal integer, and the
                        // result is unboxed to int.
                        yesOnclickListener.onConfrimClick(true, Integer.valueOf(data));
                    }
                } else {
                    HeLog.d(TAG + "实名失败");
                    // A failure both shows data as a toast and calls the listener with false and
                    // age 0, so the listener hears every outcome of the request.
                    Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
                    if (yesOnclickListener != null) {
                        yesOnclickListener.onConfrimClick(false, 0);
                    }
                }
            }
        });
    }


    public interface onCancelClickListener {
        void onCloseClick();
    }

    public interface onConfrimClickListener {
        /**
         * isFinally is true only when the request succeeds, and age is 0 whenever it is false.
         */
        void onConfrimClick(boolean isFinally, int age);
    }
}
