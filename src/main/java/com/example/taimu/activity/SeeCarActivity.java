/*
 * Shows one car's details and lets the user cut or restore power, restart the device, and delete
 * either a notice or the car. The car arrives as a Parcelable "car" extra or from saved state,
 * which takes precedence; without one no views are filled or wired. The "type" extra picks the
 * role: 1 makes delete remove a notice at once, 2 makes it delete the car after confirmation.
 * Power changes need the password saved under CONFIG at registration, and a "200" reply flips the
 * switch and redraws through showCarInfo. Each of the four requests sends the saved token and the
 * car's sn.
 */
package com.example.taimu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.xutils.common.util.LogUtil;
import com.example.taimu.R;
import com.example.taimu.mode.BaseMode;
import com.example.taimu.mode.CarMode;
import com.example.taimu.utils.MyCallback;
import com.example.taimu.utils.SharePreferenceUtils;
import com.example.taimu.utils.ToastUtils;
import com.example.taimu.view.CustomDialog;
import com.example.taimu.view.SlideSwitchView;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.KeyValue;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.see_car_frame)
public class SeeCarActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.left_iv)
    private ImageView backButton;

    @ViewInject(R.id.tv_title)
    private TextView titleView;

    @ViewInject(R.id.car_name)
    private TextView nameView;

    @ViewInject(R.id.car_sn)
    private TextView snView;

    @ViewInject(R.id.car_distance)
    private TextView statusView;

    @ViewInject(R.id.dd)
    private SlideSwitchView switchView;

    @ViewInject(R.id.restart_car)
    private TextView restartButton;

    @ViewInject(R.id.delete_car)
    private TextView deleteButton;

    /**
     * Car being shown; togglePower updates its power value, so the copy saved in
     * onSaveInstanceState reflects later changes.
     */
    private CarMode.DataEntity car;
    /**
     * Set from the Intent in initView; only 1 and 2 set a title or a delete action, and any other
     * value leaves delete doing nothing.
     */
    private int type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            car = intent.getParcelableExtra("car");
        }
        // Checked after the Intent, so a recreated activity shows the saved copy, including a
        // power change made before recreation.
        if (savedInstanceState != null) {
            car = savedInstanceState.getParcelable("car");
        }
        // Without a car no listeners are attached, so the buttons and switch do nothing.
        if (car != null) {
            initView();
        }
    }

    private void initView() {
        type = getIntent().getIntExtra("type", 0);
        switch (type) {
            case 1:
                setTitle("通知内容");
                break;
            case 2:
                setTitle("车辆详情");
                break;
        }
        showCarInfo();

        backButton.setVisibility(View.VISIBLE);

        restartButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // Both directions open the same dialog; the switch's state decides its wording.
        switchView.setOnStateChangedListener(new SlideSwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(View v) {
                showPowerDialog((SlideSwitchView) v);
            }

            @Override
            public void toggleToOff(View v) {
                showPowerDialog((SlideSwitchView) v);
            }

            // 断电/恢复通电前要求输入登录密码
            public void showPowerDialog(final SlideSwitchView v) {
                final CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(SeeCarActivity.this);
                // The code treats isOpened() as the power state before the change: false means
                // power is off, so the dialog offers to restore it; otherwise it warns before
                // cutting power.
                if (!v.isOpened()) {
                    builder.setTitle("恢复通电");
                    builder.setMessageVisibility(View.GONE);
                } else {
                    builder.setMessageVisibility(View.VISIBLE);
                    builder.setTitle("车辆断电");
                    builder.setMessage("断电功能会有可能引发交通事故，请勿在车辆正常使用情况下启用。启用该功能将默认承担一切可能引起的法律责任。");
                }
                builder.setEditTextVisibility(View.VISIBLE);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText editText = (EditText) (((CustomDialog) dialog).findViewById(R.id.edittext));
                        if (!TextUtils.isEmpty(editText.getText().toString().trim())) {
                            // The entry is compared with the password saved under CONFIG by
                            // RegisterActivity; a wrong or empty entry leaves the dialog open with
                            // a toast.
                            if (editText.getText().toString().trim().equals(new SharePreferenceUtils(getApplication(), "CONFIG").getString("password"))) {
                                dialog.dismiss();
                                // togglePower derives the value to send from the switch's current
                                // state.
                                togglePower();
                            } else {
                                ToastUtils.showMessage("密码错误");
                            }

                        } else {
                            ToastUtils.showMessage("密码不能为空");
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancelling sends no request; setOpened is given the switch's own current
                        // value.
                        switchView.setOpened(switchView.isOpened());
                    }
                });
                CustomDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Builds the status text and syncs the switch and title with car.power. For example a normal
     * car with alertstatus "Y" and power "N" gives a first line of 已设防 已断电, while a car that is
     * not normal shows 已失效.
     */
    private void showCarInfo() {
        nameView.setText(car.getName());
        snView.setText("设备码: " + car.getSn());
        StringBuilder sb = new StringBuilder();
        sb.append("状态: ");
        if (car.isNormal()) {
            // Only an exact "Y" counts as yes for alertstatus and power; both getters must return
            // non-null.
            sb.append(car.getAlertstatus().equals("Y") ? "已设防" : "未设防")
                    .append(" ")
                    .append(car.getPower().equals("Y") ? "" : "已断电")
                    .append("\n");
        } else {
            sb.append("已失效").append("\n");
        }
        sb.append("位置: " + car.getAlertlocation() + "\n")
                .append("速度: " + car.getSpeed() + "km/h\n")
                .append("当日里程: " + car.getMileage() + "km\n")
                .append("总里程: " + car.getTotlemileage() + "km\n");
        statusView.setText(sb);
        // Only "Y" opens the switch and sets the title to powered.
        switchView.setOpened(car.getPower().equals("Y"));
        titleView.setText(car.getPower().equals("Y") ? "已通电" : "已断电");
    }

    /**
     * Restart always asks for confirmation; delete confirms only for type 2.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.restart_car:
                final CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(this);
                builder.setTitle("重启设备");
                builder.setMessage("重启可以使设备恢复至正常状态,但设备重启期间有可能会影响车辆防盗功能的正常使用！");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restartDevice(dialog);
                    }
                }).setNegativeButton("取消", null);
                CustomDialog dialog = builder.create();
                dialog.show();
                break;
            case R.id.delete_car:
                // Type 1 deletes the notice at once with no confirmation dialog.
                if (type == 1) {
                    deleteNotice(car.getSn());
                }
                if (type == 2) {
                    final CustomDialog.CustomDialogBuilder deleteDialogBuilder = new CustomDialog.CustomDialogBuilder(this);
                    deleteDialogBuilder.setTitle("删除车辆");
                    deleteDialogBuilder.setMessage("确定要删除车辆?");
                    deleteDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteCar(dialog);
                        }
                    }).setNegativeButton("取消", null);
                    CustomDialog deleteDialog = deleteDialogBuilder.create();
                    deleteDialog.show();
                }
                break;
        }
    }

    /**
     * Shows progress, posts token and sn, toasts the reply's msg whatever its status, and closes
     * the confirmation dialog in both the success and error callbacks.
     */
    private void restartDevice(final DialogInterface dialog) {
        showProgress(this);
        RequestParams req = new RequestParams("https://api.server.example/api/restartDevice");

        req.setAsJsonContent(true);
        req.addParameter("token", sharedPrefs.getString("token"));
        req.addParameter("sn", car.getSn());
        LogUtil.e(req.toString());
        x.http().post(req, new MyCallback() {
            @Override
            public void onSucces(String data) {
                LogUtil.e(data);
                try {
                    JSONObject jo = new JSONObject(data);
                    // Progress is dismissed on the parse, parse-error and error paths alike.
                    dismissProgress();
                    ToastUtils.showMessage(jo.getString("msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissProgress();
                }
                dialog.dismiss();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                ToastUtils.showMessage("连接服务器失败！");
                dismissProgress();
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends token, sn and p=delete as query parameters of a GET; BaseMode.init parses the reply,
     * and the screen closes only when isOk() is true.
     */
    private void deleteNotice(String sn) {
        String url = "https://api.server.example/api/getnotice?token=" + sharedPrefs.getString("token")
                + "&sn=" + sn + "&p=delete";
        showProgress(this);
        RequestParams req = new RequestParams(url);
        x.http().get(req, new MyCallback() {

            @Override
            public void onSucces(String data) {
                BaseMode mode = BaseMode.init(data);
                ToastUtils.showMessage(mode.getMsg());
                dismissProgress();
                if (mode.isOk()) {
                    SeeCarActivity.this.finish();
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

    /**
     * Requests the opposite of the switch's state: "N" when it is opened, "Y" otherwise. On a
     * "200" status the switch is flipped, car.power set to match and the views redrawn; any other
     * status leaves all three unchanged.
     */
    private void togglePower() {
        RequestParams req = new RequestParams("https://api.server.example/api/setCarInfo");
        req.setAsJsonContent(true);
        req.addParameter("token", sharedPrefs.getString("token"));
        req.addParameter("sn", car.getSn());
        req.addParameter("key", "power");
        req.addParameter("value", switchView.isOpened() ? "N" : "Y");
        // Logs each body parameter as key : value.
        for (KeyValue params : req.getBodyParams()) {
            LogUtil.e(params.key + " : " + params.getValueStr());
        }
        LogUtil.e(req.toString());
        x.http().post(req, new MyCallback() {
            @Override
            public void onSucces(String data) {
                LogUtil.e(data);
                try {
                    JSONObject jo = new JSONObject(data);
                    if ("200".equals(jo.getString("status"))) {
                        // The switch flips only after the server reports "200", so a failed
                        // request leaves it showing the old state.
                        switchView.setOpened(!switchView.isOpened());
                        // car.power follows the flipped switch, so showCarInfo and
                        // onSaveInstanceState see the new value.
                        car.setPower(switchView.isOpened() ? "Y" : "N");
                        showCarInfo();
                    }
                    ToastUtils.showMessage(jo.getString("msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dismissProgress();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                LogUtil.e(ex.getMessage());
                dismissProgress();
            }
        });
    }


    /**
     * GETs the delete endpoint with token and sn in the query; on "200" it sends the DeleteCar
     * action through sendAppBroadcast at once, then after 1000 ms hides progress and clicks the
     * back icon.
     */
    private void deleteCar(final DialogInterface dialog) {
        assert car != null;
        showProgressWithMessage(this, "删除设备");
        RequestParams req = new RequestParams("https://api.server.example/api/deletecar?token=" + sharedPrefs.getString("token") + "&sn=" + car.getSn());
        LogUtil.e(req.toString());
        x.http().get(req, new MyCallback() {
            @Override
            public void onSucces(String data) {
                try {
                    JSONObject jo = new JSONObject(data);
                    ToastUtils.showMessage(jo.getString("msg"));
                    if ("200".equals(jo.getString("status"))) {
                        // The 1000 ms delay keeps progress up after the toast before
                        // backButton.performClick triggers the back icon's listener.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                backButton.performClick();
                            }
                        }, 1000);
                        // Sent immediately, not after the delayed close.
                        sendAppBroadcast("com.example.taimu.DeleteCar");
                    } else {
                        dismissProgress();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissProgress();
                }

                // The confirmation dialog closes on every success path, including non-200 and
                // unparsable replies.
                dialog.dismiss();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                dismissProgress();
                ToastUtils.showMessage("连接服务器失败！");
                dialog.dismiss();
            }
        });
    }

    /**
     * Saves the car under "car", the key onCreate reads back; nothing is saved when no car was
     * supplied.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (car != null) {
            outState.putParcelable("car", car);
        }
    }
}
