/*
 * Shows and edits a vehicle's alarm settings: auto-arming with its start and end times, vibration
 * and wire-cut alarms, and a bound alarm phone. onCreate fetches the car by the sn extra, and the
 * first record becomes carInfo, which fills the views and supplies the sn for every later save. A
 * switch toggle posts one key with the opposite of the switch's shown state. The switch is flipped
 * only a second after the server answers 200, and on failure it is set back to its present state.
 * Dismissing either time picker posts both times, and a phone returned from BindAlarmNumber is
 * posted only when it differs from the stored one.
 */
package com.example.taimu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import org.xutils.common.util.LogUtil;
import com.example.taimu.R;
import com.example.taimu.mode.BaseMode;
import com.example.taimu.mode.CarMode;
import com.example.taimu.utils.DateTimePickDialogUtil;
import com.example.taimu.utils.MyCallback;
import com.example.taimu.utils.ToastUtils;
import com.example.taimu.view.SlideSwitchView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.KeyValue;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The activity is its own click, switch-state and dialog-dismiss listener, so all three kinds of
 * event arrive at the methods below.
 */
@ContentView(R.layout.activity_edit_fortification)
public class EditFortificationActivity extends BaseActivity implements View.OnClickListener, SlideSwitchView.OnStateChangedListener, DialogInterface.OnDismissListener {

    @ViewInject(R.id.start_time1)
    private TextView startTimeView;//起始时间

    @ViewInject(R.id.alerphone)
    private TextView alarmPhoneView;//绑定号码

    @ViewInject(R.id.end_time1)
    private TextView endTimeView;//结束时间

    @ViewInject(R.id.shefang)//自动设防
    private SlideSwitchView autoAlertSwitch;

    @ViewInject(R.id.zhendong)
    private SlideSwitchView vibrationSwitch;

    @ViewInject(R.id.jianxian)
    private SlideSwitchView cuttingLineSwitch;

    /**
     * First record from the getcar reply, and null until it loads; sendSwitchUpdate checks it
     * itself, and onDismiss and onActivityResult check it before the other saves run.
     */
    private CarMode.DataEntity carInfo;

    /**
     * Request code for BindAlarmNumber; onActivityResult accepts a result only when it carries
     * this same value.
     */
    int requestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads only when an sn extra is present and non-empty; otherwise carInfo stays null and
        // neither the switches nor the pickers can save.
        if (getIntent() != null && !getIntent().getStringExtra("sn").equals("")) {
            loadCarInfo(getIntent().getStringExtra("sn"));
        }
        setTitle("编辑设防");
        getLeftImageView().setVisibility(View.VISIBLE);
        // layout_2 and layout_3 open the start and end time pickers, and bdbjhm opens the
        // alarm-number screen.
        findViewById(R.id.layout_2).setOnClickListener(this);
        findViewById(R.id.layout_3).setOnClickListener(this);
        findViewById(R.id.bdbjhm).setOnClickListener(this);
        autoAlertSwitch.setOnStateChangedListener(this);
        vibrationSwitch.setOnStateChangedListener(this);
        cuttingLineSwitch.setOnStateChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_2:
                // The picker is given startTimeView, and its dismissal calls onDismiss, which
                // posts whatever text both time views then hold.
                new DateTimePickDialogUtil(this, "开始时间").showTimePickDialog(startTimeView).setOnDismissListener(this);
                break;
            case R.id.layout_3:
                new DateTimePickDialogUtil(this, "结束时间").showTimePickDialog(endTimeView).setOnDismissListener(this);
                break;
            case R.id.bdbjhm:
                startActivityForResult(new Intent(this, BindAlarmNumber.class), requestCode);
                break;
        }
    }


    private void loadCarInfo(String sn) {
        // The progress shown here is dismissed in both callbacks.
        showProgress(this);
        LogUtil.e("https://api.vehicle.example/api/getcar?sn=" + sn);
        // The token comes from sharedPrefs, where LoginActivity stores it after sign-in.
        x.http().get(new RequestParams("https://api.vehicle.example/api/getcar?token=" + sharedPrefs.getString("token") + "&sn=" + sn), new MyCallback() {

            @Override
            public void onSucces(String string) {
                // BaseMode checks the common status first; only then is the same string parsed
                // again into CarMode to reach the data list.
                final BaseMode baseMode = BaseMode.init(string);
                if (baseMode.isOk()) {
                    CarMode carMode = new Gson().fromJson(string, CarMode.class);
                    // An empty data list leaves carInfo null and the views at their layout
                    // defaults.
                    if (carMode.getData().size() > 0) {
                        carInfo = carMode.getData().get(0);
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                        // A stored time of "0" means none is set, so the current clock time is
                        // shown instead; at 14:05 the view shows 14:05, while a stored 22:30 is
                        // shown as is.
                        startTimeView.setText("0".equals(carInfo.getStarttime()) ? sdf.format(new Date()) : carInfo.getStarttime());
                        endTimeView.setText("0".equals(carInfo.getEndtime()) ? sdf.format(new Date()) : carInfo.getEndtime());
                        autoAlertSwitch.setOpened(carInfo.getAutoalert().equals("Y"));   //autoalert	自动设防 Y打开，N或空关闭
                        // layout_4 is visible only while auto-arming is on, which matches what
                        // showSwitchFeedback does after a toggle.
                        if (autoAlertSwitch.isOpened())
                            findViewById(R.id.layout_4).setVisibility(View.VISIBLE);
                        else findViewById(R.id.layout_4).setVisibility(View.GONE);
                        vibrationSwitch.setOpened(carInfo.getShockalert().equals("Y"));  //shockalert	震动报警 Y打开，N或空关闭
                        cuttingLineSwitch.setOpened(carInfo.getCuttinglinealert().equals("Y"));  //cuttinglinealert	剪线报警 Y打开，N或空关闭
                        // A null or empty phone keeps the view's layout text.
                        if (carInfo.getAlertphone() != null && !carInfo.getAlertphone().equals("")) {
                            alarmPhoneView.setText(carInfo.getAlertphone());
                        }
                    }
                } else {
                    ToastUtils.showMessage(baseMode.getMsg());
                }
                dismissProgress();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                dismissProgress();
            }
        });
    }

    @Override
    public void toggleToOn(View v) {
        // Both directions go to the same handler, because the value sent is taken from the
        // switch's current state and not from which callback fired.
        onSwitchToggled((SlideSwitchView) v);
    }

    @Override
    public void toggleToOff(View v) {
        onSwitchToggled((SlideSwitchView) v);
    }

    private void onSwitchToggled(SlideSwitchView v) {
        // Maps each switch id to the server key it controls; any other id is ignored.
        switch (v.getId()) {
            case R.id.shefang:
                sendSwitchUpdate("autoalert", v);
                break;
            case R.id.zhendong:
                sendSwitchUpdate("shockalert", v);
                break;
            case R.id.jianxian:
                sendSwitchUpdate("cuttinglinealert", v);
                break;
        }

    }

    public void sendSwitchUpdate(String key, final SlideSwitchView switchView) {
        if (carInfo == null) {
            return;
        }
        // While the car is not in normal state, its name and status are shown and the switch is
        // set to its own present state, so it keeps its old position and nothing is sent.
        if (!carInfo.isNormal()) {
            ToastUtils.showMessage(carInfo.getName() + carInfo.getStatus());
            switchView.setOpened(switchView.isOpened());
            return;
        }
        showProgress(this);
        RequestParams request = new RequestParams("https://api.vehicle.example/api/setCarInfo");
        request.setAsJsonContent(true);
        request.addParameter("token", sharedPrefs.getString("token"));
        request.addParameter("sn", carInfo.getSn());
        request.addParameter("key", key);
        // the switch still shows its old state here, so the new value is the opposite
        request.addParameter("value", switchView.isOpened() ? "N" : "Y");
        // Logs each body parameter; the request itself is sent as JSON content.
        for (KeyValue e : request.getBodyParams()) {
            LogUtil.e(e.key + " : " + e.getValueStr());
        }
        x.http().post(request, new MyCallback() {
            @Override
            public void onSucces(String string) {
                LogUtil.e(string);
                try {
                    JSONObject jsonObject = new JSONObject(string);
                    // On status 200 the flip happens in showSwitchFeedback, which also dismisses
                    // the progress, so the progress is not dismissed here.
                    if (200 == jsonObject.getInt("status")) {
                        showSwitchFeedback(switchView);
                    } else {
                        // Setting the switch to its own state keeps it at the old position after
                        // the server refuses.
                        switchView.setOpened(switchView.isOpened());
                        ToastUtils.showMessage(jsonObject.getString("msg"));
                        dismissProgress();
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON, or that lacks status, is handled like a refusal.
                    dismissProgress();
                    switchView.setOpened(switchView.isOpened());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                LogUtil.e(ex.getMessage());
                dismissProgress();
                ToastUtils.showMessage("设置失败");
                switchView.setOpened(switchView.isOpened());
            }
        });
    }

    /**
     * Waits 1000 ms, then flips the switch to the state just saved and reports it. For example, an
     * off vibration switch whose update returned 200 turns on a second later and shows the on
     * icon. The progress dialog stays up for that second.
     */
    private void showSwitchFeedback(final SlideSwitchView switchView) {
        switchView.postDelayed(new Runnable() {
            @Override
            public void run() {
                switchView.setOpened(!switchView.isOpened());
                dismissProgress();
                // Auto-arming also shows or hides layout_4, while the two alarm switches show an
                // icon with their message.
                switch (switchView.getId()) {
                    case R.id.shefang:
                        if (switchView.isOpened()) {
                            ToastUtils.showMessage("自动设防已开启");
                            findViewById(R.id.layout_4).setVisibility(View.VISIBLE);
                        } else {
                            ToastUtils.showMessage("自动设防已关闭");
                            findViewById(R.id.layout_4).setVisibility(View.GONE);
                        }
                        break;
                    case R.id.zhendong:
                        if (switchView.isOpened()) {
                            ToastUtils.showMessage(R.mipmap.open_alert, "震动报警开启");
                        } else {
                            ToastUtils.showMessage(R.mipmap.close_alert, "震动报警关闭");
                        }
                        break;
                    case R.id.jianxian:
                        if (switchView.isOpened()) {
                            ToastUtils.showMessage(R.mipmap.on, "剪线报警开启");
                        } else {
                            ToastUtils.showMessage(R.mipmap.off, "剪线报警关闭");
                        }
                        break;
                }
            }
        }, 1000);
    }

    /**
     * Posts the text of both time views exactly as shown, under carInfo's sn; the caller must make
     * sure carInfo is set.
     */
    private void saveAutoAlertTime() {
        showProgress(this);
        RequestParams request = new RequestParams("https://api.vehicle.example/api/setAutoAlertTime");
        request.setAsJsonContent(true);
        request.addParameter("token", sharedPrefs.getString("token"));
        request.addParameter("sn", carInfo.getSn());
        request.addParameter("starttime", startTimeView.getText().toString());
        request.addParameter("endtime", endTimeView.getText().toString());
        LogUtil.e(request.toString());
        x.http().post(request, new MyCallback() {

            @Override
            public void onSucces(String string) {
                LogUtil.e(string);
                try {
                    JSONObject jsonObject = new JSONObject(string);
                    // Only a non-200 status shows the server message; success is silent.
                    if (200 != jsonObject.getInt("status")) {
                        ToastUtils.showMessage(jsonObject.getString("msg"));
                    }
                    dismissProgress();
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

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Posts both times on every dismissal of either picker, whether or not either time
        // changed.
        if (carInfo != null) {
            saveAutoAlertTime();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepts only an OK result for this activity's request code, and only once carInfo is
        // loaded.
        if (RESULT_OK == resultCode && requestCode == this.requestCode && carInfo != null) {
            // A phone equal to the stored one is not sent again; the already-bound message is
            // shown instead.
            if (!data.getStringExtra("phone").equals(carInfo.getAlertphone())) {
                bindAlarmPhone(data.getStringExtra("phone"));
            } else {
                ToastUtils.showMessage(R.mipmap.alert_tel_on,"报警号码已绑定!");
            }
        }
    }

    /**
     * Posts the phone under the alertphone key through the same setCarInfo call the switches use.
     * carInfo and the view are updated only on status 200, so a refused number leaves the old one
     * shown.
     */
    public void bindAlarmPhone(final String phone) {
        showProgress(this);
        RequestParams request = new RequestParams("https://api.vehicle.example/api/setCarInfo");
        request.setAsJsonContent(true);
        request.addParameter("token", sharedPrefs.getString("token"));
        request.addParameter("sn", carInfo.getSn());
        request.addParameter("key", "alertphone");
        request.addParameter("value", phone);
        LogUtil.e(request.toString());
        for (KeyValue e : request.getBodyParams()) {
            LogUtil.e(e.key + " : " + e.getValueStr());
        }
        x.http().post(request, new MyCallback() {
            @Override
            public void onSucces(String string) {
                LogUtil.e(string);
                try {
                    JSONObject jsonObject = new JSONObject(string);
                    if (200 == jsonObject.getInt("status")) {
                        carInfo.setAlertphone(phone);
                        alarmPhoneView.setText(carInfo.getAlertphone());
                        ToastUtils.showMessage(R.mipmap.alert_tel_on,"报警号码已绑定!");
                    } else {
                        ToastUtils.showMessage(jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Dismissed after success, after refusal and after a parse failure alike.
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


}
