/*
 * Shows one car notification and lets the user cut or restore the car's power, restart its device,
 * or delete the notice; opening the screen also marks the notice read. Every view and request
 * reads the `messageData` record taken from the intent. `refreshViews` draws the screen from that
 * record. After a power change the server accepts, `setCarPower` writes the new state back into
 * the record and redraws. A power change needs the password stored in the "CONFIG" preferences,
 * which ReNewPassworActivity writes. Each request sends the token from `sharedPrefs`.
 */
package com.example.taimu.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.xutils.common.util.LogUtil;
import com.example.taimu.R;
import com.example.taimu.mode.BaseMode;
import com.example.taimu.mode.MessageMode;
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
public class MessageContentActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.car_name)
    private TextView carName;

    @ViewInject(R.id.car_sn)
    private TextView carSn;

    @ViewInject(R.id.car_distance)
    private TextView carDistance;

    @ViewInject(R.id.restart_car)
    private TextView restartButton;

    @ViewInject(R.id.delete_car)
    private TextView deleteButton;

    @ViewInject(R.id.left_iv)
    private ImageView leftIcon;

    @ViewInject(R.id.tv_title)
    private TextView titleView;

    /**
     * The switch stands for the car's power: opened means the record's power is "Y" (see
     * `refreshViews`). `setCarPower` sends the opposite of its current state.
     */
    @ViewInject(R.id.dd)
    private SlideSwitchView powerSwitch;

    /**
     * The notice record from the "message" extra. It is read by `refreshViews`, `setCarPower`,
     * `restartDevice`, `deleteNotice` and `markNoticeAsRead`, and only `setCarPower` changes it.
     */
    private MessageMode.DataBean messageData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity as the click listener for the right-hand "delete" text;
        // `onClick` sends `R.id.right_tv` to `deleteNotice`, with no confirmation.
        setRightText("删除" , View.VISIBLE, this);
        // Precondition: the intent must carry this extra. The next calls, including `refreshViews`
        // and `markNoticeAsRead`, call methods on it.
        messageData = getIntent().getParcelableExtra("message");
        leftIcon.setVisibility(View.VISIBLE);
        carSn.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        restartButton.setOnClickListener(this);
        setTitle("通知内容");
        refreshViews();
        // Both directions go to the same `togglePower`. It looks at the switch's current
        // `isOpened` to choose which dialog to show, and `setCarPower` uses it to choose the value
        // to send.
        powerSwitch.setOnStateChangedListener(new SlideSwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(View view) {

                togglePower((SlideSwitchView)view);
            }

            @Override
            public void toggleToOff(View view) {

                togglePower((SlideSwitchView)view);

            }

            public void togglePower(final SlideSwitchView view) {
                CustomDialog.CustomDialogBuilder dialogBuilder = new CustomDialog.CustomDialogBuilder(MessageContentActivity.this);
                // Closed switch (power cut): a short "restore power" dialog. Opened switch: a "cut
                // power" dialog with a warning about accident risk and legal responsibility.
                if(!view.isOpened()) {
                    dialogBuilder.setTitle("恢复通电");
                    dialogBuilder.setMessageVisibility(View.GONE);
                } else {
                    dialogBuilder.setMessageVisibility(View.VISIBLE);
                    dialogBuilder.setTitle("车辆断电");
                    dialogBuilder.setMessage("断电功能会有可能引发交通事故，请勿在车辆正常使用情况下启用。启用该功能将默认承担一切可能引起的法律责任。");
                }
                // The password field is shown in both cases, so either direction needs the stored
                // password.
                dialogBuilder.setEditTextVisibility(View.VISIBLE);
                dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The trimmed input must match "password" in the "CONFIG" preferences.
                        // Empty input gets an "empty password" toast and a wrong one a "wrong
                        // password" toast. This handler only dismisses the dialog and sends the
                        // request when the input matches.
                        EditText psw = (EditText)((CustomDialog)dialog).findViewById(R.id.edittext);
                        if(!TextUtils.isEmpty(psw.getText().toString().trim())){
                            if(psw.getText().toString().trim().equals(new SharePreferenceUtils(getApplication() , "CONFIG").getString("password"))){
                                dialog.dismiss();
                                setCarPower();
                            }else {
                                ToastUtils.showMessage("密码错误");
                            }

                        }else {
                            ToastUtils.showMessage("密码不能为空");
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancelling puts the switch's own current state back into it, so its
                        // shown position again matches `isOpened` and nothing is sent.
                        powerSwitch.setOpened(powerSwitch.isOpened());
                    }
                });
                dialogBuilder.create().show();
            }

        });
        // Runs once per `onCreate`, after the views have been filled from `messageData`.
        markNoticeAsRead();
    }

    // asks the server to switch the car's power opposite to the switch's current state
    private void setCarPower() {
        // The request is sent as JSON with the token, the serial number, key "power" and the value
        // to set.
        RequestParams request = new RequestParams("https://api.car-service.example/api/setCarInfo");
        request.setAsJsonContent(true);
        request.addParameter("token", sharedPrefs.getString("token"));
        request.addParameter("sn", messageData.getSn());
        request.addParameter("key", "power");
        // Example: switch opened (power on) sends "N" to cut power; switch closed sends "Y" to
        // restore it.
        request.addParameter("value", powerSwitch.isOpened() ? "N" : "Y");
        for(KeyValue e:request.getBodyParams()){
            // the session token is kept out of the log
            LogUtil.e(e.key + " : " + ("token".equals(e.key) ? "***" : e.getValueStr()));
        }
        LogUtil.e(request.toString());
        x.http().post(request, new MyCallback(){
            @Override
            public void onSucces(String s) {
                LogUtil.e(s);
                try {
                    JSONObject object = new JSONObject(s);
                    // Only the string status "200" counts as success. The switch is then flipped,
                    // and the record's power is set from the new switch state so that
                    // `refreshViews`, which redraws from the record, keeps that state. The
                    // server's msg is shown whatever the status.
                    if ("200".equals(object.getString("status"))) {
                        powerSwitch.setOpened(!powerSwitch.isOpened());
                        messageData.setPower(powerSwitch.isOpened() ? "Y" : "N");
                        refreshViews();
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
                LogUtil.e(ex.getMessage());
                dismissProgress();
            }
        });
    }

    private void refreshViews() {
        // `getAlertstatus()` and `getPower()` must be non-null. Example: alert status "Y" and
        // power "N" give "状态:已设防 已断电", then "最近记录的位置:" plus the location, then the notice content
        // on the third line. With power "Y" the "已断电" part is empty.
        String carInfoString = String.format("状态:%1$s" , messageData.getAlertstatus().equals("Y")?"已设防":"未设防") + " "
                + (messageData.getPower().equals("Y") ? "" : "已断电") + "\n"
                + "最近记录的位置:" + messageData.getAlertlocation() + "\n"
                + messageData.getContent();
        carDistance.setText(carInfoString);
        carName.setText(messageData.getName());
        // The switch and the title are both set from the record's power, so after each redraw they
        // agree with it.
        powerSwitch.setOpened(messageData.getPower().equals("Y"));
        titleView.setText(messageData.getPower().equals("Y") ?  "已通电" :"已断电");
    }

    @Override
    public void onClick(View v) {
        // The restart button opens a confirmation dialog first. The right-hand text deletes the
        // notice straight away.
        switch (v.getId()) {
            case R.id.restart_car:
                CustomDialog.CustomDialogBuilder dialogBuilder = new CustomDialog.CustomDialogBuilder(this);
                dialogBuilder.setTitle("重启设备");
                dialogBuilder.setMessage("重启可以使设备恢复至正常状态,但设备重启期间有可能会影响车辆防盗功能的正常使用！");
                dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restartDevice(dialog);
                    }
                }).setNegativeButton("取消", null);
                dialogBuilder.create().show();
                break;
            case R.id.right_tv:
                deleteNotice();
                break;
        }
    }

    /**
     * The confirmation dialog is passed in so it stays up until the server replies or the call
     * fails; both paths dismiss it and the progress.
     */
    private void restartDevice(final DialogInterface dialog) {
        showProgress(this);
        RequestParams request = new RequestParams("https://api.car-service.example/api/restartDevice");
        request.setAsJsonContent(true);
        request.addParameter("token", sharedPrefs.getString("token"));
        request.addParameter("sn", messageData.getSn());

        LogUtil.e(request.toString());

        x.http().post(request, new MyCallback(){
            @Override
            public void onSucces(String s) {
                LogUtil.e(s);
                try {
                    JSONObject object = new JSONObject(s);
                    dismissProgress();
                    // The server's msg is shown for any status; no screen state depends on a
                    // restart.
                    ToastUtils.showMessage(object.getString("msg"));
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

    private void deleteNotice() {
        // Deletion uses a GET on the notice endpoint with p=delete and the notice id in the query
        // string.
        String url = "https://api.car-service.example/api/getnotice?" + "token=" +
                sharedPrefs.getString("token") + "&p=delete&noticeid="
                + messageData.getNoticeid();
        LogUtil.e("删除消息 noticeid=" + messageData.getNoticeid());
        showProgress(this);
        RequestParams request = new RequestParams(url);
        // A cache max age of 0 keeps the HTTP client from answering this call from its cache.
        request.setCacheMaxAge(0L);
        x.http().get(request, new MyCallback() {
            @Override
            public void onSucces(String s) {
                BaseMode baseMode = BaseMode.init(s);
                ToastUtils.showMessage(baseMode.getMsg());
                dismissProgress();
                // The screen closes only when `BaseMode` reports success; otherwise the user stays
                // here and sees the msg.
                if(baseMode.isOk()) {
                    finish();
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

    private void markNoticeAsRead() {
        // Same notice endpoint as `deleteNotice`, with p=isread. The parsed reply is not used, so
        // a failure here only logs and changes nothing on screen.
        String url = "https://api.car-service.example/api/getnotice?" + "token=" +
                sharedPrefs.getString("token") + "&p=isread&noticeid="
                + messageData.getNoticeid();
        showProgress(this);
        RequestParams request = new RequestParams(url);
        request.setCacheMaxAge(0L);
        x.http().get(request, new MyCallback() {
            @Override
            public void onSucces(String s) {
                BaseMode.init(s);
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
