/*
 * Lets the user register a car by name and serial code, then sends both to the add-car endpoint
 * with the stored token. The code can be typed or filled from a QR scan. The scan path runs from
 * startScan to a camera permission request (with an explanatory dialog when the platform asks for
 * a rationale), then to onRequestPermissionsResult, which retries startScan. It then opens
 * CaptureActivity, and onActivityResult writes the decoded text into the serial field. Saving goes
 * through the toolbar's right text button, which checks both fields before submitAddCar. The last
 * dialog shown is kept in a field so onStop can dismiss it.
 */
package com.example.taimu.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import org.xutils.common.util.LogUtil;
import com.example.taimu.R;
import com.example.taimu.utils.MyCallback;
import com.example.taimu.utils.NetworkUtil;
import com.example.taimu.utils.ToastUtils;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(value = R.layout.add_car_frame)
public class AddCarActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Serial code field, filled by hand or by a successful scan in onActivityResult.
     */
    @ViewInject(R.id.car_sn)
    private EditText carSnInput;

    @ViewInject(R.id.car_name)
    private EditText carNameInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar();
    }

    private void setupToolbar() {
        setTitle("添加车辆");
        // The activity itself is the right button's listener, so the save tap arrives in onClick
        // with the right_tv id.
        setRightText("保存", View.VISIBLE, this);
        getLeftImageView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Only the save button is handled here. The name is checked before the serial, so with
        // both empty only the name toast appears.
        if (v.getId() == R.id.right_tv) {
            // Both checks trim first, so input made only of spaces counts as empty.
            if (TextUtils.isEmpty(carNameInput.getText().toString().trim())) {
                ToastUtils.showMessage("设备名不能为空");
                return;
            }

            if (TextUtils.isEmpty(carSnInput.getText().toString().trim())) {
                ToastUtils.showMessage("设备码不能为空");
                return;
            }

            submitAddCar();
        }
    }

    /**
     * Takes a View so it can serve as a view's click handler; it just starts the scan flow.
     */
    public void onClickt(View view){
        startScan();
    }

    /**
     * Android 6.0 动态权限
     */
    public static final int CAMERA_REQUEST_CODE = 101;
    /**
     * The request codes keep the two flows apart: 101 comes back through
     * onRequestPermissionsResult and 111 through onActivityResult.
     */
    public static final int SCAN_REQUEST_CODE = 111;
    public void startScan() {
        // If the API level is 16 or higher and camera permission is not granted, it asks for
        // permission instead of scanning. Otherwise it opens the scanner at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && ActivityCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(
                    Manifest.permission.CAMERA, "需要请求相机权限", CAMERA_REQUEST_CODE);
        } else {
            //启动扫码
            startActivityForResult(new Intent(getApplication(), CaptureActivity.class), SCAN_REQUEST_CODE);
        }
    }


    /**
     * Holds only the most recently shown rationale dialog; onStop uses it.
     */
    private AlertDialog dialog;

    /**
     * Requests given permission.
     * If the permission has been denied previously, a dialog will prompt the user to grant the
     * permission, otherwise it is requested directly.
     */
    protected void requestPermission(final String permission, String rationale, final int requestCode) {
        // When the platform says a rationale is due (the user refused before), the request is only
        // issued from the dialog's OK button; Cancel has no listener and just closes the dialog.
        // Otherwise the system prompt is shown directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showAlertDialog(getString(R.string.permission_title_rationale), rationale,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(AddCarActivity.this, new String[]{permission}, requestCode);
                        }
                    }, getString(R.string.label_ok), null, getString(R.string.label_cancel));
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    protected void showAlertDialog(@Nullable String title, @Nullable String message,
                                   @Nullable DialogInterface.OnClickListener onPositiveButtonClick,
                                   @NonNull String positiveText, @Nullable DialogInterface.OnClickListener
                                           onNegativeButtonClick,
                                   @NonNull String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, onPositiveButtonClick);
        builder.setNegativeButton(negativeText, onNegativeButtonClick);
        // show() both builds and displays the dialog, and the returned instance is kept so it can
        // be dismissed later.
        dialog = builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Other request codes go to the superclass so unrelated permission results still reach
        // their handlers.
        if(requestCode!=CAMERA_REQUEST_CODE){
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // On a grant, startScan runs again; its permission check now passes and the scanner opens.
        // A denial or an empty result array does nothing.
        if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
            startScan();
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SCAN_REQUEST_CODE) {
            // A cancelled scan can return no Intent or no extras; both end the method quietly.
            // Other request codes are ignored.
            if(data==null) return;
            //处理扫描结果（在界面上显示）
            Bundle bundle = data.getExtras();
            if(bundle==null) return;
            // result_type 1 carries the decoded text in result_string, and 2 shows a failure
            // toast. Any other value leaves the field unchanged.
            if (bundle.getInt("result_type") == 1) {
                String sn = bundle.getString("result_string");
                carSnInput.setText(sn);
            } else if (bundle.getInt("result_type") == 2) {
                ToastUtils.showMessage("解析二维码失败");
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes a still-visible rationale dialog when the activity stops, so it does not stay
        // attached to a window that is no longer shown.
        if(dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        }

    }


    private void submitAddCar() {
        showProgress(this);
        // The token is appended to the URL as a query parameter. The sn and name go as separate
        // query parameters using the untrimmed field text, not the trimmed values checked in
        // onClick.
        String url = "https://api.carservice.example/api/addcar?token=" + sharedPrefs.getString("token");
        RequestParams params = new RequestParams(NetworkUtil.foramtUrl(url));
        params.addQueryStringParameter("sn", carSnInput.getText().toString());
        params.addQueryStringParameter("name", carNameInput.getText().toString());
        LogUtil.e(params.toString());
        x.http().get(params, new MyCallback() {
            @Override
            public void onSucces(String s) {
                LogUtil.e(s);
                try {
                    JSONObject obj = new JSONObject(s);
                    // Status is compared as the string "200". On success the spinner stays for
                    // 1000 ms, then it is dismissed and the back arrow is clicked, which runs
                    // BaseActivity's handler and so onBackPressed. Any other status dismisses the
                    // spinner at once and keeps the screen open.
                    if ("200".equals(obj.getString("status"))) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                getLeftImageView().performClick();
                            }
                        }, 1000);
                    } else {
                        dismissProgress();
                    }
                    // The server's msg is toasted for success and failure alike. A response
                    // missing status or msg lands in the JSONException branch, which only
                    // dismisses the spinner.
                    ToastUtils.showMessage(obj.getString("msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissProgress();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network or callback errors only hide the spinner; the inputs stay so the user
                // can tap save again.
                super.onError(ex, isOnCallback);
                dismissProgress();
            }
        });
    }


}
