/*
 * Signs the user in and links to password recovery and registration. The username and password
 * saved in the CONFIG preferences refill the fields on every resume. A successful login writes
 * them back together with the user id, and stores the user record and token in sharedPrefs, where
 * other screens read the token. After login the app either shows an update dialog, when the reply
 * carries a downloadUrl, or opens MainActivity and finishes.
 */
package com.example.taimu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.xutils.common.util.LogUtil;
import com.example.taimu.R;
import com.example.taimu.utils.DownloadTask;
import com.example.taimu.utils.MyCallback;
import com.example.taimu.utils.SharePreferenceUtils;
import com.example.taimu.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {

    @ViewInject(R.id.name)
    private EditText nameInput;

    @ViewInject(R.id.pass)
    private EditText passInput;

    @ViewInject(R.id.sign_in_button)
    private Button signInButton;

    /**
     * Separate CONFIG store for credentials and the user id, created in onCreate before onResume
     * first reads it.
     */
    public SharePreferenceUtils prefs = null;
    /**
     * Time of the last back press that only showed the exit hint; 0 until the first press.
     */
    private long lastBackPressTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new SharePreferenceUtils(this, "CONFIG");
    }

    @Event({R.id.tv_forget_password, R.id.tv_register, R.id.sign_in_button})
    private void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.tv_forget_password:
                startActivity(new Intent(this, ForgetPassActivity.class));
                break;
            case R.id.tv_register:
                startActivity(new Intent(this, RegisterPhoneActivity.class));
                break;
            case R.id.sign_in_button:
                // Stays disabled while the request runs, and is re-enabled only on a refused,
                // unparsable or failed login.
                signInButton.setEnabled(false);
                doLogin();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so credentials saved by an earlier login reappear whenever this
        // screen returns.
        fillSavedAccount();
    }

    private void fillSavedAccount() {
        // An empty stored value leaves its field unchanged.
        if (!prefs.getString("username").equals(""))
            nameInput.setText(prefs.getString("username"));
        if (!prefs.getString("password").equals(""))
            passInput.setText(prefs.getString("password"));
    }

    /**
     * 登陆
     */
    private void doLogin() {
        showProgressWithMessage(this, "登录中...");
        RequestParams request = new RequestParams("https://api.vehicle.example/user/mLogin");
        Map<String, String> map = new HashMap<>();
        map.put("username", nameInput.getText().toString().trim());
        map.put("password", passInput.getText().toString().trim());
        // Username and password are sent as the body of a JSON object.
        request.setBodyContent(new JSONObject(map).toString());
        LogUtil.e(request.getBodyContent());
        x.http().post(request, new MyCallback() {

            @Override
            public void onSucces(String string) {
                try {
                    JSONObject jsonObject = new JSONObject(string);
                    if (jsonObject.getString("status").equals("200")) {
                        prefs.setString("uid", jsonObject.getJSONObject("data").getInt("userid") + "");
                        prefs.setString("password", passInput.getText().toString().trim());
                        prefs.setString("username", nameInput.getText().toString().trim());
                        // sharedPrefs is recreated with this activity before the user record and
                        // token are stored in it.
                        sharedPrefs = new SharePreferenceUtils(LoginActivity.this);
                        sharedPrefs.setString("user", jsonObject.getJSONObject("data").toString());
                        sharedPrefs.setString("token", jsonObject.getJSONObject("data").getString("token"));

                        // isNull is true both for a missing key and for JSON null, so either case
                        // goes straight to MainActivity; otherwise the update dialog is shown and
                        // this screen stays open.
                        if (!jsonObject.isNull("downloadUrl")) {
                            new DownloadTask(LoginActivity.this).showUpdateDialog(jsonObject.getString("downloadUrl"));
                        } else {
                            Intent intent = new Intent(getBaseContext(), MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }else {
                        signInButton.setEnabled(true);
                    }
                    ToastUtils.showMessage(jsonObject.getString("msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    signInButton.setEnabled(true);
                }
                dismissProgress();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                LogUtil.e(ex.getMessage());
                LogUtil.e(ex.getLocalizedMessage());
                ToastUtils.showMessage("登录超时");
                signInButton.setEnabled(true);
                dismissProgress();
            }

        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        // Fills both fields from the name and pass extras of an OK result with request code 1.
        if (RESULT_OK == resultCode && 1 == requestCode) {
            nameInput.setText(data.getStringExtra("name"));
            passInput.setText(data.getStringExtra("pass"));
        }
    }

    @Override
    public void onBackPressed() {
        // A second press within 1000 ms ends the process. Pressing at 0 ms and again at 600 ms
        // exits, while a second press at 1500 ms only shows the hint again and restarts the
        // window.
        if (System.currentTimeMillis() - lastBackPressTime < 1000) {
            super.onBackPressed();
            System.exit(0);
        } else {
            lastBackPressTime = System.currentTimeMillis();
            ToastUtils.showMessage("再按一次退出程序");
        }
    }

}
