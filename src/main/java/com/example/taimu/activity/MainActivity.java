/*
 * Hosts the four bottom-tab pages and the push-notification setup for the logged-in session.
 * onCreate builds the tab fragment list, hands it to the IconTabPageIndicator, then registers with
 * one push service chosen by ROM type. Pages are swapped by hiding the shown fragment and adding
 * or showing the next one, and the indicator's content field tracks which page is visible. A page
 * outside the tab list remembers the tab it came from in previousFragment so Back can return
 * there. Push events arrive through the Otto-subscribed onMessageEvent, either as a token to
 * upload or as a notice to show in a dialog.
 */
package com.example.taimu.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.LinearLayout;

import org.xutils.common.util.LogUtil;
import com.example.taimu.R;
import com.example.taimu.application.MyApplication;
import com.example.taimu.frame.BaseFragment;
import com.example.taimu.frame.FortificationFragment;
import com.example.taimu.frame.PosttionFragment;
import com.example.taimu.frame.TrajectoryHomeFragment;
import com.example.taimu.frame.VehicleFragment;
import com.example.taimu.push.PushManager;
import com.example.taimu.utils.MyCallback;
import com.example.taimu.utils.RomUiUtils;
import com.example.taimu.utils.SharePreferenceUtils;
import com.example.taimu.utils.ToastUtils;
import com.example.taimu.utils.Utils;
import com.example.taimu.view.IconTabPageIndicator;
import com.example.taimu.view.CustomDialog.CustomDialogBuilder;
import com.huawei.hms.api.HuaweiApiClient;
import com.squareup.otto.Subscribe;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.x;

@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity {

    /**
     * Public static so other code can tell whether this activity is between onResume and onPause.
     */
    public static boolean inForeground = false;
    /**
     * Tab page to return to when Back is pressed on a non-tab page; null while a tab page is
     * shown.
     */
    BaseFragment                previousFragment  = null;
    public IconTabPageIndicator tabIndicator;
    private List<BaseFragment> fragments;
    /**
     * Set only on the EMUI branch of onCreate, so onStart and onStop connect and disconnect it
     * only there.
     */
    private HuaweiApiClient huaweiPushClient;
    /**
     * Time of the last Back press on a tab page; starting at 0 means the first press only shows
     * the toast.
     */
    private long lastBackPressTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initTabs, which passes the filled list to the indicator.
        initFragments();
        initTabs();
        // Either action makes onBroadcastReceived clear the saved password and return to login.
        registerReceivers("com.example.taimu.YHFF", "com.example.taimu.QUIT");

        // Exactly one push service is registered: HMS on EMUI, MiPush on MIUI, otherwise XG push
        // keyed by the saved username.
        if (RomUiUtils.isEMUI()) {
            PushManager pushManager = new PushManager(this);
            huaweiPushClient = pushManager.getClient();
            // getDeviceId needs the READ_PHONE_STATE permission; without it the platform throws a
            // SecurityException here.
            LogUtil.e("开启华为推送: " + ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
        } else if (Utils.isMIUIRom()) {
            LogUtil.e("开启小米推送: ");
            MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        } else {
            LogUtil.e("开启信鸽推送: ");
            MyApplication.initPushCallback();
            // The saved username becomes the XG account, and the same value is passed with the
            // returned token to Utils.PushRegisterSuccess.
            final String account = new SharePreferenceUtils(this, "CONFIG").getString("username");
            XGPushManager.registerPush(getApplicationContext(), account, new XGIOperateCallback() {
                @Override
                public void onSuccess(Object data, int flag) {
                    Utils.PushRegisterSuccess(account, (String) data);
                }

                @Override
                public void onFail(Object data, int errCode, String msg) {
                    LogUtil.e("信鸽注册失败: " + errCode + " " + msg);
                }
            });
        }
    }

    /**
     * 初始化底部导航
     */
    private void initTabs() {
        tabIndicator = (IconTabPageIndicator) findViewById(R.id.indicator);
        // Tab order in the indicator follows list order, which onBackPressed relies on to map a
        // fragment to its tab view by index.
        tabIndicator.setDate(this, fragments);
        // 隐藏title
        hideHeader();
    }

    /**
     * 初始化页面
     */
    private List<BaseFragment> initFragments() {
        // Insertion order here fixes the tab indexes 0 to 3 used by selectTab and onBackPressed.
        fragments = new ArrayList<>();
        PosttionFragment posttionFragment = new PosttionFragment();
        posttionFragment.setTitle("方\t\t位");
        posttionFragment.setTitleRes(R.drawable.main_buttom_selecter1);
        fragments.add(posttionFragment);
        TrajectoryHomeFragment trajectoryHomeFragment = new TrajectoryHomeFragment();
        trajectoryHomeFragment.setTitle("轨\t\t迹");
        trajectoryHomeFragment.setTitleRes(R.drawable.main_buttom_selecter2);
        fragments.add(trajectoryHomeFragment);
        FortificationFragment fortificationFragment = new FortificationFragment();
        fortificationFragment.setTitle("设\t\t防");
        fortificationFragment.setTitleRes(R.drawable.main_buttom_selecter3);
        fragments.add(fortificationFragment);
        VehicleFragment vehicleFragment = new VehicleFragment();
        vehicleFragment.setTitle("车\t\t辆");
        vehicleFragment.setTitleRes(R.drawable.main_buttom_selecter4);
        fragments.add(vehicleFragment);
        return fragments;
    }

    /**
     * 替换fragment
     */
    public void showFragment(Fragment fragment) {
        tabIndicator.onClick(null);
        // A page outside the tab list records the currently shown page so Back can return to it;
        // opening a tab page clears that link.
        if (!fragments.contains(fragment)) {
            previousFragment = (BaseFragment) tabIndicator.getmContent();
        } else {
            previousFragment = null;
        }
        switchFragment(tabIndicator.getmContent(), fragment);
    }

    private void switchFragment(Fragment fragment, Fragment nextFragment) {
        // Switching to the page already shown does nothing, so no transaction is committed.
        if (fragment != nextFragment) {
            // The indicator's content is updated before the transaction, so getmContent reports
            // the new page even though commit applies it later.
            tabIndicator.setmContent(nextFragment);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            // 对FragmentTransaction的两个操作：
            // 如果没有被添加就添加到Activity中
            if (!nextFragment.isAdded()) {
                // 隐藏当前的Fragment
                transaction.hide(fragment)
                        // 添加下一个到Activity中
                        .add(R.id.content_frame, nextFragment).commit();
            } else {
                // 隐藏当前的Fragment
                transaction.hide(fragment).show(nextFragment) // 显示下一个
                        .commit();
            }
        }
    }

    /**
     * 接受退出登录
     */
    @Override
    public void onBroadcastReceived(Context context, Intent intent) {
        super.onBroadcastReceived(context, intent);
        // Both actions log out: the stored password is blanked so it must be entered again, then
        // this activity finishes behind the new LoginActivity.
        if (intent.getAction().equals("com.example.taimu.YHFF") || intent.getAction().equals("com.example.taimu.QUIT")) {
            SharePreferenceUtils sharedPrefs = new SharePreferenceUtils(this, "CONFIG");
            sharedPrefs.setString("password", "");
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    private void uploadPushToken(String token) {
        // Sends the push token as a JSON body together with the saved token read through
        // sharedPrefs and the os name.
        RequestParams request = new RequestParams("https://api.carservice.example/api/updatepushtoken");
        request.setAsJsonContent(true);
        request.addParameter("pushtoken", token);
        request.addParameter("token", sharedPrefs.getString("token"));
        request.addParameter("os", "android");
        x.http().post(request, new MyCallback() {
            @Override
            public void onSucces(String json) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Any status other than the string "200" shows the server's msg; a body that
                    // is not valid JSON or lacks these keys is only printed.
                    if (!jsonObject.getString("status").equals("200")) {
                        ToastUtils.showMessage(jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
            }
        });
    }

    // 选择的当前tab
   public void selectTab(int currentItem) {
        // The index follows the order built in initFragments, so 0 is the first tab.
        tabIndicator.setCurrent(currentItem);
    }

    @Override
    public void onBackPressed() {
        //双击返回键,退出程序
        if (fragments.contains(tabIndicator.getmContent())) {
            // Example: a press at 5000 ms stores the time and shows the toast; one at 5600 ms is
            // 600 apart, below 1000, so the app exits; one at 6200 ms would instead store a new
            // time.
            if (System.currentTimeMillis() - lastBackPressTime < 1000) {
                super.onBackPressed();
                // After the normal Back handling the whole process is killed, not just this
                // activity.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            } else {
                lastBackPressTime = System.currentTimeMillis();
                ToastUtils.showMessage("再按一次退出程序");
            }
        } else {
            // On a non-tab page, Back clicks the tab view at the same index as previousFragment in
            // the indicator's first child row; if there is no such page the press does nothing.
            if (previousFragment != null) {
                for (int i = 0; i < fragments.size(); i++) {
                    if (fragments.get(i) == previousFragment) {
                        tabIndicator.onClick(((LinearLayout) tabIndicator.getChildAt(0)).getChildAt(i));
                        return;
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.e("onDestroy");
        // Drops the references to the indicator and the fragment list before the base teardown.
        tabIndicator = null;
        fragments = null;
        super.onDestroy();
    }


    /**
     * Called through the Otto bus: a message whose what equals 1 is a notice shown as a dialog;
     * any other what carries a push token to upload.
     */
    @Subscribe
    public void onMessageEvent(android.os.Message msg) {
        if (msg.what != 1) {
            Bundle bundle = msg.getData();
            LogUtil.e(bundle.getString("name") + " ：" + bundle.getString("token"));
            // The bundle's name is only logged; only the token is sent.
            uploadPushToken(bundle.getString("token"));
        } else {
            CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(this);
            // Final so the button listener below can read customContent when it is clicked.
            final Bundle bundle = msg.getData();
            dialogBuilder.setTitle(bundle.getString("title"));
            dialogBuilder.setMessage(bundle.getString("contentText"));
            dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // If customContent is JSON with a non-null web_url, that URL opens in
                    // WebViewActivity and the handler returns; missing, empty or unparsable
                    // content falls through to MessageActivity.
                    if (!TextUtils.isEmpty(bundle.getString("customContent"))) {
                        try {
                            JSONObject customJO =
                                     new JSONObject(bundle.getString("customContent"));
                            if (!customJO.isNull("web_url")) {
                                String webUrl = customJO.getString("web_url");
                                Intent intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("url", webUrl);
                                startActivity(intent);
                                dialog.dismiss();
                                return;
                            }
                        } catch (JSONException e) {
                            LogUtil.e(e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    Intent intent = new Intent(getBaseContext(), MessageActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                }
            }).setNegativeButton("取消", null);
            dialogBuilder.create().show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The client is connected only between onStart and onStop, matching the activity's visible
        // lifetime.
        if (huaweiPushClient != null)
            huaweiPushClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (huaweiPushClient != null)
            huaweiPushClient.disconnect();
    }

    @Override
    protected void onPause() {
        inForeground = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        inForeground = true;
        super.onResume();
    }
}
