/*
 * Sets a new password for the phone number passed in the intent, reusing the forget-password
 * layout. The "username" field becomes the first password entry, the "password" field the repeat
 * entry, and the other controls are hidden. Tapping the right-hand "完成" text checks that both
 * entries match and posts phone and password as JSON. If the server accepts, the password is saved
 * to the "CONFIG" preferences, where MessageContentActivity checks it before power changes, and
 * the screen closes.
 */
package com.example.taimu.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

@ContentView(R.layout.activity_forget_pass)
public class ReNewPassworActivity extends BaseActivity {

    /**
     * Despite the "username" id, this field takes the first entry of the new password.
     */
    @ViewInject(R.id.username)
    private EditText newPasswordInput;

    @ViewInject(R.id.password)
    private EditText passwordInput;

    @ViewInject(R.id.password_repeat)
    private EditText repeatPasswordInput;

    @ViewInject(R.id.title)
    private TextView titleView;

    @ViewInject(R.id.tjsbsm)
    private TextView submitHintView;

    @ViewInject(R.id.button1)
    private Button submitButton;

    /**
     * Filled from the "phone" extra. It is sent in the request and saved to preferences after
     * success.
     */
    private String phone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        newPasswordInput.setVisibility(View.VISIBLE);
        phone = getIntent().getStringExtra("phone");
        newPasswordInput.setText("");
        newPasswordInput.setHint("请输入新密码");
        newPasswordInput.requestFocus();
        newPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordInput.setVisibility(View.VISIBLE);
        passwordInput.setText("");
        passwordInput.setHint("请再次输入密码");
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Submitting is only through the right-hand text; the layout's button, third field and
        // hint are hidden.
        submitButton.setVisibility(View.GONE);
        repeatPasswordInput.setVisibility(View.GONE);
        submitHintView.setVisibility(View.GONE);
        titleView.setText("设置新密码");
        getRightTextView().setText("完成");
        getRightTextView().setVisibility(View.VISIBLE);
    }

    /**
     * Bound by xUtils to clicks on the right-hand text set up in `onCreate`.
     */
    @Event(R.id.right_tv)
    private void onRightClick(View v) {
        submitEdit();
    }

    private void submitEdit() {
        // An empty first entry shows its own hint as the error. The second entry is not checked
        // for emptiness on its own: if it is empty and the first is not, the equality check below
        // fails.
        if (TextUtils.isEmpty(newPasswordInput.getText().toString().trim())) {
            ToastUtils.showMessage(newPasswordInput.getHint().toString());
            return;
        }
        // Both are compared after trimming, so "abc " and "abc" count as equal.
        if(!newPasswordInput.getText().toString().trim().equals(
                passwordInput.getText().toString().trim())) {
            ToastUtils.showMessage("两次密码不一致");
            return;
        }
        showProgressWithMessage(this , "修改密码");
        try {
            RequestParams request = new RequestParams("https://api.car-service.example/api/editPassword");
            JSONObject object = new JSONObject();
            object.put("phone" , phone);
            // The trimmed second entry is sent; after the check it equals the first.
            object.put("password" , passwordInput.getText().toString().trim());
            request.setBodyContent(object.toString());
            x.http().post(request, new MyCallback() {
                @Override
                public void onSucces(String s) {
                    LogUtil.e(s);
                    try {
                        JSONObject object = new JSONObject(s);
                        // On status "200" the new password and the phone are saved and the screen
                        // is left. The server's msg is shown for any status.
                        if ("200".equals(object.getString("status"))) {
                            new SharePreferenceUtils(ReNewPassworActivity.this, "CONFIG").setString("password", passwordInput.getText().toString().trim());
                            sharedPrefs.setString("phone", phone);
                            onBackPressed();
                            finish();
                        }
                        ToastUtils.showMessage(object.getString("msg"));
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
