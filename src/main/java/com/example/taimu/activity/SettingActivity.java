/*
 * Settings screen with three slide switches whose on/off states are kept in preferences under the
 * keys "tongzhi", "zhendong" and "shengyin". Each switch reports back to this activity. The toggle
 * callbacks save the new value first and then redraw the switch. onResume reloads all three states
 * from preferences. The left header image logs the user out with a GET request carrying the stored
 * token, and on success broadcasts the quit action and closes the screen.
 */
package com.example.taimu.activity;

import android.os.Bundle;
import android.view.View;

import org.xutils.common.util.LogUtil;
import com.example.taimu.R;
import com.example.taimu.utils.MyCallback;
import com.example.taimu.utils.SharePreferenceUtils;
import com.example.taimu.view.SlideSwitchView;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.setting_activity)
public class SettingActivity extends BaseActivity implements
		SlideSwitchView.OnStateChangedListener {

	@ViewInject(R.id.tongzhi)
	private SlideSwitchView notifySwitch;
	@ViewInject(R.id.zhendong)
	private SlideSwitchView vibrateSwitch;
	@ViewInject(R.id.shengyin)
	private SlideSwitchView soundSwitch;

	/**
	 * Built in onCreate from the activity context alone, before the switch listeners are
	 * registered; it is both read in onResume and written by the toggle callbacks.
	 */
	private SharePreferenceUtils prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("系统设置");
		getLeftImageView().setVisibility(View.VISIBLE);

		prefs = new SharePreferenceUtils(this);

		notifySwitch.setOnStateChangedListener(this);
		soundSwitch.setOnStateChangedListener(this);
		vibrateSwitch.setOnStateChangedListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// States are loaded on every resume rather than once in onCreate, so the switches show the
		// stored values each time the screen returns to the front.
		notifySwitch.setOpened(prefs.getBoolean("tongzhi"));
		vibrateSwitch.setOpened(prefs.getBoolean("zhendong"));
		soundSwitch.setOpened(prefs.getBoolean("shengyin"));
	}

	@Event(R.id.left_image)
	private void onLeftClick(View view) {

		// The left header image does not simply close the screen; it runs the full logout request.
		logout();
	}

	/**
	 * Tells the server to log out, then broadcasts the quit action and closes.
	 */
	private void logout() {

		RequestParams request = new RequestParams("https://api.service.example/user/quit?token=" + prefs.getString("token"));
		LogUtil.e(request.toString());
		// Cache age 0 keeps the quit request from being answered from the xUtils cache, and it
		// gives up on connecting after 5000 ms.
		request.setCacheMaxAge(0L);
		request.setConnectTimeout(5000);
		x.http().get(request, new MyCallback() {
			@Override
			public void onSucces(String json) {
				LogUtil.e(json);
				// The broadcast and finish happen only in the success callback overridden here.
				sendAppBroadcast("com.example.taimu.QUIT");
				SettingActivity.this.finish();
			}
		});
	}

	@Override
	public void toggleToOn(View view) {

		SlideSwitchView switchView = (SlideSwitchView) view;
		switch (view.getId()) {
		case R.id.zhendong:
			prefs.setBoolean("zhendong", true);
			break;
		case R.id.shengyin:
			prefs.setBoolean("shengyin", true);
			break;
		case R.id.tongzhi:
			prefs.setBoolean("tongzhi", true);
			break;
		}
		// The switch is redrawn after the value is saved, so the view matches preferences. An id
		// outside the three cases saves nothing but still redraws the switch.
		switchView.setOpened(true);
	}

	@Override
	public void toggleToOff(View view) {
		SlideSwitchView switchView = (SlideSwitchView) view;
		// Logs the switch state before it is set to off below.
		LogUtil.e("+: " + switchView.isOpened());
		switch (view.getId()) {
		case R.id.zhendong:
			prefs.setBoolean("zhendong", false);
			break;
		case R.id.shengyin:
			prefs.setBoolean("shengyin", false);
			break;
		case R.id.tongzhi:
			prefs.setBoolean("tongzhi", false);
			break;
		}
		switchView.setOpened(false);
	}

}
