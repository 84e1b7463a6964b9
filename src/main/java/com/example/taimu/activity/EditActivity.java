/*
 * Edits one profile field chosen by the "type" extra: the nickname in one step, or the phone
 * number in two steps. The phone flow goes like this: the user enters the old number, requests an
 * SMS code, and taps 下一步. The code and number are checked locally against what the server returned
 * and the number it was sent to. The field then clears for the new number and the button becomes
 * 完成. Saving posts type and value with the token; on a 200 status the stored user JSON is
 * rewritten with the new value before the screen closes.
 */
package com.example.taimu.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.xutils.common.util.LogUtil;
import com.example.taimu.R;
import com.example.taimu.mode.UserMode;
import com.example.taimu.utils.MyCallback;
import com.example.taimu.utils.TimeCount;
import com.example.taimu.utils.ToastUtils;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(value = R.layout.activity_edit)
public class EditActivity extends BaseActivity implements View.OnClickListener {


    @ViewInject(R.id.vale)
    private EditText valueInput;

    @ViewInject(R.id.key)
    private TextView keyLabel;

    @ViewInject(R.id.button1)
    private Button codeButton;

    @ViewInject(R.id.password)
    private EditText passwordInput;

    /**
     * Read from the intent; setupViews and submitEdit only act on "nickname" and "telephone". Any
     * other value sets no title or right-button text.
     */
    private String type;

    /**
     * Code returned in the msgcode response's data; null until a request succeeds, and then no
     * input matches it.
     */
    private String verifyCode;

    private String codePhone; // 验证码发往的手机号

    @ViewInject(R.id.layout_code)
    private View codeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            type = getIntent().getStringExtra("type");
        }

        getLeftImageView().setVisibility(View.VISIBLE);
        setupViews();
    }

    private void setupViews() {
        if (type.equals("nickname")) {
            setTitle("修改昵称");
            setRightText("保存", View.VISIBLE, this);
            keyLabel.setVisibility(View.VISIBLE);
            keyLabel.setText("昵称");
            valueInput.setHint("请输入昵称");
            valueInput.setGravity(Gravity.RIGHT);
            // Pre-fills the current nickname from stored preferences, which requires a logged-in
            // user.
            valueInput.setText(getUserMode().getNickname());
            codeLayout.setVisibility(View.GONE);
        }

        // Stage one of the phone change: the value field holds the old number, and the code row
        // stays visible until it is verified.
        if (type.equals("telephone")) {
            setTitle("修改手机号");
            setRightText("下一步", View.VISIBLE, this);
            keyLabel.setText("手机号");
            valueInput.setHint("请输入您原手机号");
            codeLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // The code button's clicks arrive here too, so this check keeps a code request from
        // falling into the save logic.
        if (view.getId() == R.id.button1) {
            requestVerifyCode();
            return;
        }

        // The save check runs before the 下一步 check. If the order were reversed, the same tap that
        // switches the text to 完成 would go straight into this branch and submit.
        if ("保存".equals(getRightTextView().getText().toString()) || "完成".equals(getRightTextView().getText().toString())) {
            if (TextUtils.isEmpty(valueInput.getText().toString().trim())) {
                ToastUtils.showMessage(valueInput.getHint().toString());
                return;
            }
            submitEdit();
        }

        if ("下一步".equals(getRightTextView().getText().toString())) {

            // Both must match: the typed code against the server's, and the trimmed number against
            // the one the code was sent to. A changed number after requesting makes the check
            // fail.
            if (passwordInput.getText().toString().equals(verifyCode)
                    && valueInput.getText().toString().trim().equals(codePhone)) {
                // Switching the text to 完成 moves the next tap into the save branch, which then
                // submits the new number.
                getRightTextView().setText("完成");
                codeLayout.setVisibility(View.GONE);
                valueInput.setHint("请输入手机号");
                valueInput.setText("");
            } else {
                ToastUtils.showMessage("验证码错误");
            }

        }

    }


    public void requestVerifyCode() {
        showProgressWithMessage(this, "获取验证码");
        // The phone goes in a JSON body; the trimmed value is captured as sentPhone so the later
        // check compares against the number actually used.
        RequestParams params = new RequestParams("https://api.carservice.example/api/msgcode");
        params.setAsJsonContent(true);
        params.addParameter("phone", valueInput.getText().toString().trim());
        final String sentPhone = valueInput.getText().toString().trim();
        x.http().post(params, new MyCallback() {
            @Override
            public void onSucces(String s) {
                try {
                    JSONObject obj = new JSONObject(s);
                    if (obj.getString("status").equals("200")) {
                        verifyCode = obj.getString("data");
                        codePhone = sentPhone;
                        // Starts TimeCount with the code button for 30000 ms in 1000 ms steps,
                        // i.e. 30 ticks; this runs only on a 200 status.
                        new TimeCount(30000, 1000, codeButton).start();
                    }
                    ToastUtils.showMessage(obj.getString("msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response or a network error re-enables the code button so the
                    // user can ask again.
                    codeButton.setEnabled(true);
                }
                dismissProgress();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                dismissProgress();
                codeButton.setEnabled(true);
            }
        });
    }


    private void submitEdit() {
        showProgress(this);
        RequestParams params = new RequestParams("https://api.carservice.example/api/edituser");
        params.setAsJsonContent(true);
        // The usertype is the same "type" extra, and the value is sent untrimmed although
        // validation trimmed it.
        params.addParameter("usertype", type);
        params.addParameter("userpara", valueInput.getText().toString());
        params.addParameter("token", sharedPrefs.getString("token"));
        x.http().post(params, new MyCallback() {
            @Override
            public void onSucces(String s) {
                LogUtil.e(s);
                try {
                    JSONObject obj = new JSONObject(s);
                    if ("200".equals(obj.getString("status"))) {
                        // Re-reads the stored user, changes only the edited field, and saves it
                        // back as JSON so later getUserMode calls see the new value.
                        UserMode user = getUserMode();
                        if (type.equals("nickname")) {
                            user.setNickname(valueInput.getText().toString());
                        }
                        if (type.equals("telephone")) {
                            user.setTelephone(valueInput.getText().toString());
                        }
                        Gson gson = new Gson();
                        sharedPrefs.setString("user", gson.toJson(user));
                    }

                    dismissProgress();

                    ToastUtils.showMessage(obj.getString("msg"));
                    // Runs after any parsed response, so a non-200 status still shows the server
                    // message and closes the screen.
                    onBackPressed();
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissProgress();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                LogUtil.e(ex.getMessage());
                dismissProgress();
            }
        });
    }


}
