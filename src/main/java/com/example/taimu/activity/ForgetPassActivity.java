/*
 * Runs the first step of password recovery: the shared form layout is reduced to a phone field and
 * a code field. A code is requested for the phone, and a matching entry opens ReNewPassworActivity
 * with that phone. requestVerifyCode keeps the server's code in verifyCode and the phone it was
 * sent to in codePhone, and the next-step check compares both fields against them. A second
 * branch, taken when the right-hand text holds a label other than the one onCreate sets, posts a
 * new password built from the same two fields.
 */
package com.example.taimu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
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
import org.xutils.common.util.DensityUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_forget_pass)
public class ForgetPassActivity extends BaseActivity {

    @ViewInject(R.id.username)
    private EditText phoneInput;

    @ViewInject(R.id.password)
    private EditText passwordInput;

    @ViewInject(R.id.password_repeat)
    private EditText passwordRepeatInput;

    @ViewInject(R.id.title)
    private TextView titleView;

    @ViewInject(R.id.tjsbsm)
    private TextView tipView;

    @ViewInject(R.id.button1)
    private Button nextButton;
    /**
     * Code returned in the msgcode reply; the typed code is compared with it locally, so a wrong
     * code is rejected without another request.
     */
    private String verifyCode="";

    /**
     * Set from the verified phone just before moving on; submitNewPassword sends it as the account
     * phone.
     */
    private String phone="";

    private String codePhone = ""; // 验证码发往的手机号

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("找回密码");
        getLeftImageView().setImageResource(R.mipmap.ic_chevron_left_white_36dp);
        getRightTextView().setText("下一步");
        getLeftImageView().setVisibility(View.VISIBLE);
        getRightTextView().setVisibility(View.VISIBLE);
        // The password layout is reused: the username field becomes the phone field and the
        // password field takes the code with its text shown. The repeat field and the tip are
        // hidden, which also drops them from validateInputs.
        phoneInput.setVisibility(View.VISIBLE);
        phoneInput.setText("");
        phoneInput.setHint("请输入您的手机号");
        // Adds a 50 dp top margin, converted to pixels, to the phone field; the cast requires its
        // parent to be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) phoneInput.getLayoutParams();
        layoutParams.setMargins(0, DensityUtil.dip2px(50), 0, 0);
        phoneInput.setLayoutParams(layoutParams);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        passwordInput.setVisibility(View.VISIBLE);
        passwordInput.setText("");
        passwordInput.setHint("请输入验证码");
        passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        nextButton.setVisibility(View.VISIBLE);
        passwordRepeatInput.setVisibility(View.GONE);
        tipView.setVisibility(View.GONE);

    }

    @Event({R.id.right_tv, R.id.button1})
    private void onViewClick(View v) {
        // button1 requests a code; the right-hand title text either submits the new password or
        // checks the code.
        if (v.getId() == R.id.button1) {
            if (!phoneInput.getText().toString().trim().equals("")) {
                // The button stays disabled until the request fails or, on success, is handed to
                // TimeCount.
                v.setEnabled(false);
                requestVerifyCode();
            } else {
                ToastUtils.showMessage("请输入正确的手机号");
            }
        } else {
            if (getRightTextView().getText().toString().equals("完成")) {
                submitNewPassword();
            } else {
                LogUtil.e("手机号: " + phoneInput.getText().toString());

                // validateInputs returns true when a visible field is empty, so the code check
                // runs only when both the phone and the code are filled.
                if (!validateInputs()) {
                    // Both the code and the phone must match what the last successful request
                    // recorded; after asking for a code for phone A and then typing phone B, the
                    // code is rejected even when it is correct.
                    if (passwordInput.getText().toString().trim().equals(verifyCode)
                            && phoneInput.getText().toString().trim().equals(codePhone)) {
                        phone = phoneInput.getText().toString().trim();
                        Intent intent = new Intent(this, ReNewPassworActivity.class);
                        intent.putExtra("phone", phone);
                        startActivity(intent);
                        finish();
                    } else {
                        ToastUtils.showMessage("验证码错误");
                    }
                }
            }
        }
    }

    /**
     * Sends the trimmed phone as a JSON body. On status 200 it stores the returned code and starts
     * a TimeCount of 30000 ms with 1000 ms ticks on the button.
     */
    public void requestVerifyCode()
    {
        showProgressWithMessage(this, "获取验证码");
        // Captured before the request, so edits to the field while the request is in flight do not
        // change which phone the code is tied to.
        final String sentPhone = phoneInput.getText().toString().trim();
        try{
            RequestParams request = new RequestParams("https://api.vehicle.example/api/msgcode");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("phone", phoneInput.getText().toString().trim());
            request.setBodyContent( jsonObject.toString());
            x.http().post(request, new MyCallback() {

                @Override
                public void onSucces(String string) {
                    try {
                        JSONObject jsonObject = new JSONObject(string);
                        if (jsonObject.getString("status").equals("200")) {
                            verifyCode = jsonObject.getString("data");
                            codePhone = sentPhone;
                            new TimeCount(30000, 1000,nextButton).start();
                        } else {
                            nextButton.setEnabled(true);
                        }
                        // The server message is shown on both success and refusal.
                        ToastUtils.showMessage(jsonObject.getString("msg"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        nextButton.setEnabled(true);
                    }
                    dismissProgress();
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    super.onError(ex, isOnCallback);
                    LogUtil.e(ex.toString());
                    LogUtil.e(ex.getMessage());
                    nextButton.setEnabled(true);
                    dismissProgress();
                }

            });
        } catch (JSONException e) {
            // Only the put can throw here; the button is re-enabled and the progress closed so the
            // user can retry.
            e.printStackTrace();
            nextButton.setEnabled(true);
            dismissProgress();
        }

    }


    /**
     * Checks the visible fields in the order phone, repeat, code, and shows the hint of the first
     * empty one; true means a field is missing, not that the input is valid.
     */
    private boolean validateInputs() {
        if (phoneInput.getVisibility() == View.VISIBLE && phoneInput.getText().toString().trim().equals("")) {
            ToastUtils.showMessage(phoneInput.getHint().toString());
            return true;
        } else if (passwordRepeatInput.getVisibility() == View.VISIBLE &&
                passwordRepeatInput.getText().toString().trim().equals("")) {
            ToastUtils.showMessage(passwordRepeatInput.getHint().toString());
            return true;
        } else if (passwordInput.getVisibility() == View.VISIBLE &&
                passwordInput.getText().toString().trim().equals("")) {
            ToastUtils.showMessage(passwordInput.getHint().toString());
            return true;
        }
        return false;
    }

    private void submitNewPassword() {
        // Compares the phone field's text with the code field's text and stops with a mismatch
        // message when they differ.
        if (!phoneInput.getText().toString().trim().equals(passwordInput.getText().toString().trim())) {
            ToastUtils.showMessage("两次密码不一致");
            return;
        }

        showProgressWithMessage(this, "修改密码");
        try{
            RequestParams request = new RequestParams("https://api.vehicle.example/api/editPassword");
            JSONObject jsonObject = new JSONObject();
            // phone holds the value set during code verification, and the password is taken from
            // the code field.
            jsonObject.put("phone", phone);
            jsonObject.put("password", passwordInput.getText().toString().trim());
            request.setBodyContent( jsonObject.toString());
            LogUtil.e(request.getBodyContent());
            x.http().post(request, new MyCallback() {

                @Override
                public void onSucces(String string) {
                    LogUtil.e(string);
                    try {
                        JSONObject jsonObject = new JSONObject(string);
                        if ("200".equals(jsonObject.getString("status"))) {
                            // On status 200 the new password is saved to sharedPrefs and the
                            // screen closes; the server message is shown in either case.
                            sharedPrefs.setString("password", passwordInput.getText().toString().trim());
                            onBackPressed();
                        }
                        ToastUtils.showMessage(jsonObject.getString("msg"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dismissProgress();
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    super.onError(ex, isOnCallback);
                    dismissProgress();
                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
            dismissProgress();
        }

    }

}
