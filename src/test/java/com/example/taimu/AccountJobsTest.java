/*
 * Drives the account screens end to end under Robolectric against the test service from
 * JobTestBase: first launch with its permission request and guide pages, automatic and manual
 * sign-in, phone-code sign-up, password reset and change, the about page and log out. Each test
 * launches an activity, types into and taps its views, waits for a toast or a started activity,
 * and then checks both the screen it moved to and what was stored. Stored state is split between
 * two preference stores: the CONFIG one holds the saved account and the first-launch flag, and the
 * default one holds the token and the user JSON.
 */
package com.example.taimu;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.example.taimu.activity.AboutUsActivity;
import com.example.taimu.activity.ForgetPassActivity;
import com.example.taimu.activity.LoginActivity;
import com.example.taimu.activity.MainActivity;
import com.example.taimu.activity.ReNewPassworActivity;
import com.example.taimu.activity.RegisterActivity;
import com.example.taimu.activity.RegisterPhoneActivity;
import com.example.taimu.activity.SettingActivity;
import com.example.taimu.activity.StartActivity;
import com.example.taimu.activity.XyActivity;
import com.example.taimu.application.MyApplication;
import com.example.taimu.utils.SharePreferenceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.xutils.x;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First launch, sign-in, sign-up, passwords, static pages, log out. */
public class AccountJobsTest extends JobTestBase {

    /**
     * The CONFIG store: username, password and uid of the saved account, and the "frist" flag that
     * the guide pages set.
     */
    private SharePreferenceUtils config() {
        return new SharePreferenceUtils(app(), "CONFIG");
    }

    /**
     * The default store, where a successful sign-in leaves "token" and the "user" JSON.
     */
    private SharePreferenceUtils defaults() {
        return new SharePreferenceUtils(app());
    }

    /** Waits until the activity has started another one (a reply was handled). */
    private void waitForStart(final Activity a) throws Exception {
        // peekNextStartedActivity does not take the intent off the queue, so a later follow on the
        // same activity still finds the screen that was started.
        waitFor("a screen started from " + a, () -> shadowOf(a).peekNextStartedActivity() != null);
    }

    /** Gets a code on a phone-check screen (ForgetPass, RegisterPhone) and returns it. */
    private String getCode(Activity a, String phone) throws Exception {
        // The code is read from the service only after the "验证码已发送" toast, so it belongs to the
        // request just made for this phone.
        type(a, R.id.username, phone);
        tap(a, R.id.button1);
        waitForToast("验证码已发送");
        return service.lastCode(phone);
    }

    @Test
    public void firstLaunchAsksPermissionsShowsFiveGuidePagesAndLastOpensLogin() throws Exception {
        assertTrue(app() instanceof MyApplication);
        assertNotNull(x.app());
        // Permissions are denied first so that StartActivity has to ask; the request it makes must
        // name exactly PERMISSIONS.
        shadowOf(app()).denyPermissions(PERMISSIONS);
        StartActivity start = launch(StartActivity.class);
        assertArrayEquals(PERMISSIONS, shadowOf(start).getLastRequestedPermission().requestedPermissions);
        ViewPager pager = (ViewPager) start.findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, ((LinearLayout) start.findViewById(R.id.index_layout)).getChildCount());
        // Index 4 is the fifth and last guide page. Pages are not looked up by child index;
        // instead any page image with a click listener is tapped.
        pager.setCurrentItem(4, false);
        idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.view.View image = pager.getChildAt(i).findViewById(R.id.image);
            if (image.hasOnClickListeners()) {
                image.performClick();
            }
        }
        follow(start, LoginActivity.class);
        // Finishing the guide sets "frist", which the next test presets so the guide is skipped.
        assertTrue(start.prefs.getBoolean("frist"));
    }

    @Test
    public void autoLoginOpensMainWithSavedAccountElseLogin() throws Exception {
        int uid = service.addUser("demo", "123456", "13800000000");
        // With the guide done but no saved account, StartActivity goes to Login once one second of
        // clock time has been run.
        config().setBoolean("frist", true);
        StartActivity start = launch(StartActivity.class);
        later(1000);
        follow(start, LoginActivity.class);

        config().setString("username", "demo");
        // A saved account with a wrong password makes the start-up sign-in fail; the refusal toast
        // and Login with the name filled in are expected.
        config().setString("password", "bad");
        config().setString("uid", "" + uid);
        start = launch(StartActivity.class);
        waitForStart(start);
        waitForToast("用户名或密码错误");
        LoginActivity login = follow(start, LoginActivity.class);
        assertEquals("demo", text(login, R.id.name));

        // permissions granted at this start: their answer and the resume after it sign in once
        config().setString("password", "123456");
        shadowOf(app()).denyPermissions(PERMISSIONS);
        start = launch(StartActivity.class);
        // The controller of the StartActivity just launched is paused, as if the system permission
        // dialog covered it. It is resumed only after the answer is delivered.
        ActivityController<?> asking = controllers.get(controllers.size() - 1).pause();
        shadowOf(app()).grantPermissions(PERMISSIONS);
        // An all-zero result array means PERMISSION_GRANTED for every permission.
        start.onRequestPermissionsResult(shadowOf(start).getLastRequestedPermission().requestCode,
                PERMISSIONS, new int[PERMISSIONS.length]);
        asking.resume();
        waitFor("the login reply", () -> !defaults().getString("token").isEmpty());
        later(800);
        MainActivity main = follow(start, MainActivity.class);
        // Child 0 of the tab indicator is its row of tabs, one per fragment, so four tabs are
        // expected.
        assertEquals(4, ((ViewGroup) main.tabIndicator.getChildAt(0)).getChildCount());
        assertEquals("demo", service.tokens().get(defaults().getString("token")));
        // The 2 is the attempt refused with "bad" plus one sign-in after the grant, so the
        // permission answer and the resume that follows it must not both sign in.
        assertEquals(2, count("POST /user/mLogin"));
    }

    @Test
    public void loginRefusedThenSignedInSavesAccountAndOpensMain() throws Exception {
        int uid = service.addUser("demo", "123456", "13800000000");
        LoginActivity login = launch(LoginActivity.class);
        Button signIn = (Button) login.findViewById(R.id.sign_in_button);
        type(login, R.id.name, "demo");
        type(login, R.id.pass, "bad");
        tap(login, R.id.sign_in_button);
        // The button is disabled while the request runs and is enabled again by the refusal.
        assertFalse(signIn.isEnabled());
        waitForToast("用户名或密码错误");
        assertTrue(signIn.isEnabled());
        assertNull(shadowOf(login).peekNextStartedActivity());

        // a newer version on the service: the login offers it; 取消 goes on to Main
        service.setLatestVersion("2.7.0", new byte[1]);
        type(login, R.id.pass, "123456");
        tap(login, R.id.sign_in_button);
        waitForToast("登录成功");
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertNull(shadowOf(login).peekNextStartedActivity());
        // The negative button is 取消. Main is expected only after it, and Login finishes.
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        follow(login, MainActivity.class);
        assertTrue(login.isFinishing());
        assertEquals("demo", config().getString("username"));
        assertEquals("123456", config().getString("password"));
        assertEquals("" + uid, config().getString("uid"));
        String token = defaults().getString("token");
        assertEquals("demo", service.tokens().get(token));
        assertEquals("demo", new JSONObject(defaults().getString("user")).getString("username"));
        // A fresh Login is filled in from the CONFIG store that the sign-in wrote.
        login = launch(LoginActivity.class);
        assertEquals("demo", text(login, R.id.name));
        assertEquals("123456", text(login, R.id.pass));
    }

    @Test
    public void registerPhoneSendsCodeCountsDownAndOpensSignUp() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        tap(login, R.id.tv_register);
        RegisterPhoneActivity check = follow(login, RegisterPhoneActivity.class);
        assertEquals("验证手机号", text(check, R.id.title));
        tap(check, R.id.button1);
        // An empty phone number is refused before any code request, so exactly one msgcode request
        // is counted after getCode.
        waitForToast("请输入正确的手机号");
        String code = getCode(check, "13900000001");
        assertEquals(1, count("POST /api/msgcode"));
        Button button = (Button) check.findViewById(R.id.button1);
        // Right after sending, the button shows the 30-second countdown and is disabled. 30000 ms
        // later it is back to its label and enabled.
        assertEquals("(30)秒", button.getText().toString());
        assertFalse(button.isEnabled());
        later(30000);
        assertEquals("获取验证码", button.getText().toString());
        assertTrue(button.isEnabled());

        type(check, R.id.password, "12345");
        tap(check, R.id.right_tv);
        waitForToast("验证码错误");
        // the code holds for the phone it was sent to only
        type(check, R.id.username, "13900000002");
        type(check, R.id.password, code);
        tap(check, R.id.right_tv);
        assertNull(shadowOf(check).peekNextStartedActivity());
        type(check, R.id.username, "13900000001");
        type(check, R.id.password, code);
        tap(check, R.id.right_tv);
        RegisterActivity register = follow(check, RegisterActivity.class);
        assertEquals("13900000001", register.getIntent().getStringExtra("phone"));
        assertEquals("注册新帐户", text(register, R.id.title));
    }

    @Test
    public void signUpChecksRepeatAddsUserAndSavesAccount() throws Exception {
        RegisterActivity register = launch(RegisterActivity.class,
                new Intent(app(), RegisterActivity.class).putExtra("phone", "13900000001"));
        tap(register, R.id.zcxy);
        // The 用户协议 screen is opened from the agreement link before the form is filled in.
        assertEquals("用户协议", text(follow(register, XyActivity.class), R.id.title));

        type(register, R.id.username, "newbie");
        type(register, R.id.password, "abc123");
        type(register, R.id.password_repeat, "abc124");
        tap(register, R.id.right_tv);
        waitForToast("两次密码不一致");
        // A mismatched repeat is rejected before any user is created on the service.
        assertNull(service.user("newbie"));

        type(register, R.id.password_repeat, "abc123");
        tap(register, R.id.right_tv);
        waitForToast("注册成功");
        assertTrue(register.isFinishing());
        // The new user keeps the phone passed in the intent extra.
        assertEquals("abc123", service.user("newbie").password);
        assertEquals("13900000001", service.user("newbie").phone);
        LoginActivity login = launch(LoginActivity.class);
        assertEquals("newbie", text(login, R.id.name));
        assertEquals("abc123", text(login, R.id.pass));
    }

    @Test
    public void forgotPasswordChecksCodeAndOpensNewPassword() throws Exception {
        service.addUser("demo", "123456", "13800000000");
        LoginActivity login = launch(LoginActivity.class);
        tap(login, R.id.tv_forget_password);
        ForgetPassActivity forget = follow(login, ForgetPassActivity.class);
        assertEquals("找回密码", text(forget, R.id.title));
        // A seven-digit number fails the format check. The button stays enabled because no
        // countdown started.
        type(forget, R.id.username, "1380000");
        tap(forget, R.id.button1);
        waitForToast("手机号码格式不正确");
        assertTrue(forget.findViewById(R.id.button1).isEnabled());
        String code = getCode(forget, "13800000000");
        type(forget, R.id.password, code);
        tap(forget, R.id.right_tv);
        ReNewPassworActivity renew = follow(forget, ReNewPassworActivity.class);
        // ForgetPass finishes as it hands the checked phone on to ReNewPasswor.
        assertTrue(forget.isFinishing());
        assertEquals("13800000000", renew.getIntent().getStringExtra("phone"));
        assertEquals("设置新密码", text(renew, R.id.title));
    }

    @Test
    public void newPasswordMustMatchThenIsChangedAndSaved() throws Exception {
        service.addUser("demo", "123456", "13800000000");
        ReNewPassworActivity renew = launch(ReNewPassworActivity.class,
                new Intent(app(), ReNewPassworActivity.class).putExtra("phone", "13800000000"));
        type(renew, R.id.username, "654321");
        type(renew, R.id.password, "654320");
        tap(renew, R.id.right_tv);
        waitForToast("两次密码不一致");
        // A mismatched new password leaves the service password unchanged.
        assertEquals("123456", service.user("demo").password);

        type(renew, R.id.password, "654321");
        tap(renew, R.id.right_tv);
        waitForToast("密码修改成功");
        assertTrue(renew.isFinishing());
        assertEquals("654321", service.user("demo").password);
        // The new password also replaces the saved one, so automatic sign-in keeps working.
        assertEquals("654321", config().getString("password"));
    }

    @Test
    public void aboutPageFromTheMenuShowsVersion() throws Exception {
        AboutUsActivity about = fromMenu(signIn(), R.id.abouus, AboutUsActivity.class);
        assertEquals("关于我们", text(about, R.id.title));
        // The about text ends with the version on a line of its own.
        assertTrue(text(about, R.id.about_text).endsWith("\nV 2.6.1"));
    }

    @Test
    public void logOutFromSettingsQuitsAndReturnsToLogin() throws Exception {
        MainActivity main = signIn();
        String token = defaults().getString("token");
        final SettingActivity settings = fromMenu(main, R.id.setting, SettingActivity.class);
        assertEquals("系统设置", text(settings, R.id.title));
        tap(settings, R.id.left_image);
        // The back image in Settings asks the service to quit. The settings screen finishes only
        // once the reply has arrived.
        waitFor("the quit reply", settings::isFinishing);
        LoginActivity login = follow(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        assertEquals(1, count("GET /user/quit"));
        // Quitting drops the token on the service side.
        assertFalse(service.tokens().containsKey(token));
        assertEquals("demo", text(login, R.id.name));
        // Log out keeps the saved name but clears the password shown in Login.
        assertEquals("", text(login, R.id.pass));
    }
}
