/*
 * Verifies a phone number before registration: the code button asks the server to send a code for
 * the typed number, and the Next action compares the user's entry with the code returned in that
 * reply. requestVerifyCode stores the returned code in verifyCode and the number it was requested
 * for in codePhone. The Next handler requires the typed code and the current phone field to match
 * both, then starts RegisterActivity with the phone as its "phone" extra and closes. The code
 * button is disabled while a request is pending and handed to TimeCount after a successful one.
 */
package com.example.taimu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xutils.common.util.LogUtil;
import com.example.taimu.R;
import com.example.taimu.utils.MyCallback;
import com.example.taimu.utils.TimeCount;
import com.example.taimu.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 注册前验证手机号
 */
@ContentView(R.layout.activity_forget_pass)
public class RegisterPhoneActivity extends BaseActivity {

    @ViewInject(R.id.title)
    private TextView titleView;

    @ViewInject(R.id.tjsbsm)
    private TextView noticeView;

    @ViewInject(R.id.username)
    private EditText phoneInput;

    @ViewInject(R.id.password)
    private EditText codeInput;

    @ViewInject(R.id.password_repeat)
    private EditText repeatInput;

    @ViewInject(R.id.button1)
    private Button submitButton;

    /**
     * Code from the last successful request, set together with codePhone only on a "200" reply;
     * empty until then.
     */
    private String verifyCode = "";
    private String placeholder = "";
    private String codePhone = ""; // 验证码发往的手机号

    /**
     * Reuses the activity_forget_pass layout: the username field becomes the phone input with a
     * 50dp top margin, the password field the code input, and the repeat field and notice are
     * hidden.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("验证手机号");

        getLeftImageView().setImageResource(R.mipmap.ic_chevron_left_white_36dp);
        getRightTextView().setText("下一步");

        getLeftImageView().setVisibility(View.VISIBLE);
        getRightTextView().setVisibility(View.VISIBLE);

        // 手机号
        phoneInput.setVisibility(View.VISIBLE);
        phoneInput.setText("");
        phoneInput.setHint("请输入您的手机号");
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) phoneInput.getLayoutParams();
        params.setMargins(0, org.xutils.common.util.DensityUtil.dip2px(50.0F), 0, 0);
        phoneInput.setLayoutParams(params);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        // 验证码
        codeInput.setVisibility(View.VISIBLE);
        codeInput.setText("");
        codeInput.setHint("请输入验证码");
        // Only the transformation is changed, so the code field keeps the input type from the
        // layout.
        codeInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        // 获取验证码
        submitButton.setVisibility(View.VISIBLE);

        // 重复密码
        repeatInput.setVisibility(View.GONE);

        // 设备申明
        noticeView.setVisibility(View.GONE);
    }

    /**
     * Handles right_tv as Next and button1 as the code request; other bound ids do nothing.
     */
    @Event({2131165363, 2131165218, 2131165453})
    private void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.right_tv:
                LogUtil.e("验证码 ：" + verifyCode);
                LogUtil.e("验证码 ：" + codeInput.getText().toString().trim());
                if (TextUtils.isEmpty(phoneInput.getText().toString().trim())) {
                    ToastUtils.showMessage("手机号不能为空");
                    return;
                }

                // This check also keeps an empty entry from matching verifyCode's initial empty
                // value before any code has arrived.
                if (TextUtils.isEmpty(codeInput.getText().toString().trim())) {
                    ToastUtils.showMessage("验证码不能为空");
                    return;
                }

                // Matching codePhone ties the code to the number it was requested for: request a
                // code for number A, edit the field to B, and the check fails with the wrong-code
                // toast.
                if (codeInput.getText().toString().trim().equals(verifyCode)
                        && phoneInput.getText().toString().trim().equals(codePhone)) {
                    Intent intent = new Intent(this, RegisterActivity.class);
                    intent.putExtra("phone", phoneInput.getText().toString().trim());
                    startActivity(intent);
                    // Finishing removes this screen, so Back from RegisterActivity does not return
                    // here.
                    this.finish();
                } else {
                    ToastUtils.showMessage("验证码错误");
                }

                break;
            case R.id.button1:
                // Only emptiness is checked; the number's format is not validated here.
                if (!phoneInput.getText().toString().trim().equals("")) {
                    LogUtil.e("获取验证码");
                    // Disabled before the request so repeat taps send nothing; the non-200,
                    // parse-error and onError paths all re-enable it.
                    view.setEnabled(false);
                    requestVerifyCode();


                } else {
                    ToastUtils.showMessage("请输入正确的手机号");
                }

                break;
        }
    }

    /**
     * Posts the phone as a JSON body parameter.
     */
    public void requestVerifyCode() {   // 获取验证码
        RequestParams req = new RequestParams("https://api.server.example/api/msgcode");
        req.setAsJsonContent(true);
        req.addParameter("phone", phoneInput.getText().toString().trim());
        LogUtil.e(phoneInput.getText().toString().trim());
        // Captured now because the field can be edited before the reply arrives; codePhone
        // receives this value, not the field's later text.
        final String sentPhone = phoneInput.getText().toString().trim();
        x.http().post(req, new MyCallback() {
            @Override
            public void onSucces(String data) {
                LogUtil.e(data);
                try {
                    JSONObject jo = new JSONObject(data);
                    if (jo.getString("status").equals("200")) {
                        // The reply's data is the code itself, which the Next handler compares
                        // locally.
                        verifyCode = jo.getString("data");
                        codePhone = sentPhone;
                        // TimeCount receives 30000 ms in total, 1000 ms steps and the code button.
                        new TimeCount(30000, 1000, submitButton).start();
                    } else {
                        submitButton.setEnabled(true);
                    }
                    // Shown after both outcomes, using the server's msg.
                    ToastUtils.showMessage(jo.getString("msg"));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    submitButton.setEnabled(true);
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                LogUtil.e(ex.toString());
                LogUtil.e(ex.getMessage());
                submitButton.setEnabled(true);
            }
        });

    }
}
