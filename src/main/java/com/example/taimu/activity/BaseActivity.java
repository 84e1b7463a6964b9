/*
 * Base for the app's screens. In onCreate it sets up preference access, xUtils view and layout
 * injection, portrait lock, status bar tinting, a broadcast receiver and MainThreadBus
 * registration, and onDestroy undoes the receiver and bus registrations. It also provides shared
 * helpers: a lazily built progress HUD, the header views (left and right icon and text), slide
 * animations on forward and back navigation, and the logged-in user parsed from preferences.
 * Subclasses receive broadcasts by overriding onBroadcastReceived and send them with
 * sendAppBroadcast.
 */
package com.example.taimu.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.taimu.R;
import com.example.taimu.application.MainThreadBus;
import com.example.taimu.mode.UserMode;
import com.example.taimu.utils.SharePreferenceUtils;
import com.example.taimu.utils.SystemUtils;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;

import org.xutils.view.annotation.Event;
import org.xutils.x;

public class BaseActivity extends AppCompatActivity {
    /**
     * Created in onCreate, so subclasses may use it only after calling super.onCreate.
     */
    public SharePreferenceUtils sharedPrefs = null;
    /**
     * Built on first use and reused for the activity's lifetime.
     */
    public KProgressHUD progressHud = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPrefs = new SharePreferenceUtils(getBaseContext());
        // Injection applies @ContentView and @ViewInject, so the header views and injected fields
        // exist only after this call. That is why subclasses touch getLeftImageView and similar
        // views only after super.onCreate.
        x.view().inject(this);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initStatusBar();

        // The receiver must exist before registerReceivers, which passes it to each
        // registerReceiver call; onDestroy unregisters it.
        commandReceiver = new CommandReceiver();
        registerReceivers("com.example.taimu.YHFF");

        // Each registration here is matched by an unregister in onDestroy.
        MainThreadBus.getInstance().register(this);
    }


    public CommandReceiver commandReceiver;

    /**
     * Adds one filter per action to the same receiver, so every listed action ends in
     * onBroadcastReceived; unregisterReceiver later removes them all at once.
     */
    public void registerReceivers(String... actions) {
        for (String action : actions) {
            registerReceiver(commandReceiver, new IntentFilter(action));
        }
    }

    /**
     * Bound to the header's left icon through xUtils event injection. AddCarActivity's
     * performClick on that view also ends here.
     */
    @Event(R.id.left_iv)
    private void onLeftClick(View view) {
        if (view.getId() == R.id.left_iv) {
            onBackPressed();
        }
    }


    /**
     * The HUD is built with the context of the first call and is cancellable, so a tap outside can
     * hide it before dismissProgress runs.
     */
    public void showProgress(Context context) {
        if (progressHud == null) {
            progressHud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(true)
                    .setLabel("Loading...")
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f);

        }
        progressHud.show();
    }

    public void showProgressWithMessage(Context context, String message) {
        if (progressHud == null) {
            progressHud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(true)
                    .setLabel("Loading...")
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f);

        }


        // The details label is set on the shared HUD and never cleared, so a later showProgress on
        // the same activity still shows this message.
        progressHud.setDetailsLabel(message);
        progressHud.show();
    }

    /**
     * Safe to call when no HUD was ever built or it is already hidden; onDestroy relies on this.
     */
    public void dismissProgress() {
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
    }

    private void initStatusBar() {
        // The status bar is tinted with main_color only when the window is not fullscreen.
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            SystemUtils.initSystemBar(this, R.color.main_color);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Sets only the title view in the layout, if there is one, and does not call super, so the
        // window or action bar title stays unchanged.
        if (findViewById(R.id.title) != null) {
            ((TextView) findViewById(R.id.title)).setText(title);
        }
    }

    @Override
    public void setContentView(int resId) {
        // Inflates with no parent, then goes through the View overload, so both paths set
        // fitsSystemWindows and the content is padded for the system bars.
        View view = getLayoutInflater().inflate(resId, null, false);
        view.setFitsSystemWindows(true);
        setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        view.setFitsSystemWindows(true);
        super.setContentView(view);
    }

    /**
     * The header getters return null when the current layout has no such id; setRightText and
     * hideHeader dereference the result directly.
     */
    public ImageView getLeftImageView() {
        return (ImageView) findViewById(R.id.left_iv);
    }

    public ImageView getRightImageView() {
        return (ImageView) findViewById(R.id.right_iv);
    }

    public TextView getLeftTextView() {
        return (TextView) findViewById(R.id.left_tv);
    }

    public TextView getRightTextView() {
        return (TextView) findViewById(R.id.right_tv);
    }

    public void setRightText(String text, int visibility, View.OnClickListener onClickListener) {
        getRightTextView().setText(text);
        getRightTextView().setVisibility(visibility);
        getRightTextView().setOnClickListener(onClickListener);
    }

    public void hideHeader() {
        findViewById(R.id.my_head).setVisibility(View.GONE);
    }

    /**
     * Back navigation slides the old screen out to the right, the reverse of the forward animation
     * set in startActivity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Also overridden so that screens opened for a result, such as the scanner, get the same
     * slide-in animation.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * An empty stored "user" string means no one is logged in and gives null. Otherwise a fresh
     * UserMode is parsed on every call, so changes to it persist only when written back, as
     * EditActivity does.
     */
    public UserMode getUserMode() {
        if ("".equals(sharedPrefs.getString("user"))) {
            return null;
        } else {
            Gson gson = new Gson();
            return gson.fromJson(sharedPrefs.getString("user"), UserMode.class);
        }
    }


    @Override
    protected void onDestroy() {
        // Hides any open HUD and removes the receiver and bus registrations made in onCreate.
        super.onDestroy();
        dismissProgress();
        unregisterReceiver(commandReceiver);
        MainThreadBus.getInstance().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Inner class, so it can forward each matching broadcast to the owning activity.
     */
    class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceived(context, intent);
        }
    }

    /**
     * The same intent goes out both as a normal broadcast through the xUtils application context,
     * which reaches receivers added via registerReceivers, and through LocalBroadcastManager.
     */
    public void sendAppBroadcast(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        x.app().sendBroadcast(intent);
        LocalBroadcastManager.getInstance(this.getApplication()).sendBroadcast(intent);
    }

    /**
     * Does nothing by default; subclasses override it to react to the YHFF action.
     */
    public void onBroadcastReceived(Context context, Intent intent) {

    }


}
