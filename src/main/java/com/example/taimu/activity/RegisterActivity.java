/*
 * Collects a username and a password typed twice, checks that the visible fields are filled and
 * that the two passwords match, then posts them as JSON to the server's add-user endpoint together
 * with the phone number handed over in the launching Intent. onCreate draws the form through
 * showStep(1). The click handler runs hasEmptyInput, compares the passwords, copies the trimmed
 * values into pendingUsername and pendingPassword and calls register, which reads those fields and
 * phone. On a "200" status the reply's data array supplies the username and password saved to the
 * CONFIG preferences, and the screen closes.
 */
package com.example.taimu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xutils.common.util.LogUtil;
import com.example.taimu.R;
import com.example.taimu.utils.MyCallback;
import com.example.taimu.utils.SharePreferenceUtils;
import com.example.taimu.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 注册页面
 */
@ContentView(R.layout.activity_register)
public class RegisterActivity extends BaseActivity {

    @ViewInject(R.id.title)
    private TextView titleView;

    @ViewInject(R.id.tjsbsm)
    private TextView noticeView;

    @ViewInject(R.id.username)
    private EditText usernameInput;

    @ViewInject(R.id.password)
    private EditText passwordInput;

    @ViewInject(R.id.password_repeat)
    private EditText passwordRepeatInput;

    @ViewInject(R.id.button1)
    private Button submitButton;

    /**
     * Current form layout; showStep stores its argument here, and this class only ever passes 1,
     * the initial value.
     */
    private int step = 1;  //步骤标记
    /**
     * Trimmed copies taken just before register runs; register reads these fields, not the
     * EditTexts.
     */
    private String pendingUsername;
    private String pendingPassword;
    private String placeholder = "";

    /**
     * Filled from the launching Intent's "phone" extra in onCreate and added to the registration
     * body by register.
     */
    private String phone;

    /**
     * Sets the title and the right-hand text action, shows the back icon and the zcxy view, then
     * draws step 1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText("注册新帐户");
        findViewById(R.id.zcxy).setVisibility(View.VISIBLE);
        getLeftImageView().setVisibility(View.VISIBLE);
        getRightTextView().setText("完成");
        getRightTextView().setVisibility(View.VISIBLE);

        showStep(step);

        phone = getIntent().getStringExtra("phone");
    }

    @Event({2131165363, 2131165218, 2131165453})
    private void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.right_tv:
                // Stops at the first empty visible field; hasEmptyInput has already shown that
                // field's hint as a toast.
                if (hasEmptyInput()) return;
                LogUtil.e("用户名: " + usernameInput.getText().toString());
                LogUtil.e("密码1: ******");
                LogUtil.e("密码2: ******");
                // Both passwords are compared after trimming, so "abc " and "abc" count as equal,
                // and the trimmed form is what gets sent.
                if (passwordInput.getText().toString().trim().equals(passwordRepeatInput.getText().toString().trim())) {
                    pendingUsername = usernameInput.getText().toString().trim();
                    pendingPassword = passwordInput.getText().toString().trim();
                    // register reads the pending fields, so they must be set before this call.
                    register();
                } else {
                    ToastUtils.showMessage("两次密码不一致");
                }
                break;
            case R.id.zcxy:
                startActivity(new Intent(this, XyActivity.class));
                break;
        }
    }


    /**
     * Reconfigures the shared inputs for a step: 1 shows username, masked password and repeat
     * fields; 2 turns them into a phone input and a visible code input with the code button; 3 and
     * 4 close the activity. Any other value changes no view but is still stored in step.
     */
    private void showStep(int step) {
        switch (step) {
            case 1:
                ///////////////////////////////////////////////
                /////////////////注册帐户//////////////////////
                ///////////////////////////////////////////////
                // 用户名
                usernameInput.setVisibility(View.VISIBLE);
                // Text is cleared and the hint set together; hasEmptyInput later uses this hint as
                // the toast for an empty field.
                usernameInput.setText("");
                usernameInput.setHint("请输入用户名");
                usernameInput.setInputType(InputType.TYPE_CLASS_TEXT);
                // HideReturnsTransformationMethod shows characters as typed, replacing any
                // password masking left from another layout.
                usernameInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                usernameInput.requestFocus();

                // 密码
                passwordInput.setVisibility(View.VISIBLE);
                passwordInput.setText("");
                passwordInput.setHint("请输入密码");
                //设置不可见密码
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // The password variation plus PasswordTransformationMethod make typed characters
                // display as dots.
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());


                // 验证码
                submitButton.setVisibility(View.GONE);

                // 密码重输
                passwordRepeatInput.setVisibility(View.VISIBLE);
                // Unlike the other two inputs, the repeat field's text is not cleared here.
                passwordRepeatInput.setHint("请再次输入密码");
                //设置不可见密码
                passwordRepeatInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordRepeatInput.setTransformationMethod(PasswordTransformationMethod.getInstance());

                // 设备申明
                noticeView.setVisibility(View.GONE);

                // 标题
                titleView.setText("注册新帐户");

                break;

            case 2:
                usernameInput.setVisibility(View.VISIBLE);
                usernameInput.setText("");
                usernameInput.setHint("请输入您的手机号");
                // The cast requires the input's parent to be a LinearLayout; dip2px scales the
                // 50dp top margin by screen density, e.g. 100 px at density 2.0.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) usernameInput.getLayoutParams();
                params.setMargins(0, org.xutils.common.util.DensityUtil.dip2px(50.0F), 0, 0);
                usernameInput.setLayoutParams(params);
                usernameInput.setInputType(InputType.TYPE_CLASS_PHONE);
                usernameInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                usernameInput.requestFocus();

                // 验证码输入
                passwordInput.setVisibility(View.VISIBLE);
                passwordInput.setText("");
                passwordInput.setHint("请输入验证码");
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
                passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                // 验证码
                submitButton.setVisibility(View.VISIBLE);

                // 密码重输
                passwordRepeatInput.setVisibility(View.GONE);

                // 设备申明
                noticeView.setVisibility(View.GONE);

                // 标题
                titleView.setText("验证手机号");
                // Step 2 relabels the right-hand action, which step 1 left as set in onCreate.
                getRightTextView().setText("下一步");

                break;

            case 3:
            case 4:
                // Steps 3 and 4 end the activity instead of drawing a layout.
                finish();
                break;
        }
        // Stored after the switch, so the finishing steps are recorded too.
        this.step = step;
    }


    // 可见的输入框为空时提示并返回true
    private boolean hasEmptyInput() {
        // Only visible inputs are checked, so a field hidden with GONE never blocks submission.
        if (usernameInput.getVisibility() == View.VISIBLE) {
            if (usernameInput.getText().toString().trim().equals("")) {
                // The hint doubles as the error text, so each checked field relies on showStep
                // having set one.
                ToastUtils.showMessage(usernameInput.getHint().toString());
                return true;
            }
        }
        // Order is username, repeat, then password: with both passwords blank, the repeat field's
        // hint is shown first.
        if (passwordRepeatInput.getVisibility() == View.VISIBLE) {
            if (passwordRepeatInput.getText().toString().trim().equals("")) {
                ToastUtils.showMessage(passwordRepeatInput.getHint().toString());
                return true;
            }
        }

        if (passwordInput.getVisibility() == View.VISIBLE) {
            if (passwordInput.getText().toString().trim().equals("")) {
                ToastUtils.showMessage(passwordInput.getHint().toString());
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a JSON body of username, password and phone; a JSONException while building it is
     * only printed and no request is sent.
     */
    private void register() {
        try {
            RequestParams req = new RequestParams("https://api.server.example/user/adduser");
            JSONObject jo = new JSONObject();
            jo.put("username", pendingUsername);
            jo.put("password", pendingPassword);
            jo.put("phone", phone);
            req.setBodyContent(jo.toString());
            // The reply text is parsed as JSON with status, msg and data keys.
            x.http().post(req, new MyCallback() {
                @Override
                public void onSucces(String data) {
                    LogUtil.e("添加用户 : " + data);

                    try {
                        JSONObject jsonObject = new JSONObject(data);

                        // getString turns a numeric 200 into "200", so the status matches whether
                        // the server sends a string or a number.
                        if (jsonObject.getString("status").equals("200")) {
                            // Replaces the inherited sharedPrefs with a CONFIG helper; data[0] is
                            // saved as username and data[1] as password, the value SeeCarActivity
                            // later checks before power changes.
                            sharedPrefs = new SharePreferenceUtils(RegisterActivity.this, "CONFIG");
                            sharedPrefs.setString("username", jsonObject.getJSONArray("data").getString(0));
                            sharedPrefs.setString("password", jsonObject.getJSONArray("data").getString(1));

                            // Leaves the screen; the toast below still runs because it follows the
                            // if block.
                            onBackPressed();
                            finish();
                        }

                        // Shown for success and failure alike, so the server's msg is the only
                        // feedback on a rejected registration.
                        ToastUtils.showMessage(jsonObject.getString("msg"));
                    } catch (JSONException e) {
                        // A reply lacking status, msg or, on success, data lands here; it is
                        // printed and no toast appears.
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


}
