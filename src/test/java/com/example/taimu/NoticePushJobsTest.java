/*
 * Covers the notices screens, push messages, the web page, the update offered at auto-login, and
 * push registration on EMUI and MIUI, using the JobTestBase helpers and the simulated service.
 * Each test seeds the service, signs in with the car SN, and works dialogs through press() by
 * their button text. Results are read from the service's records (notices, tokens, restarts,
 * requests), from toasts, and from started intents and posted notifications.
 */
package com.example.taimu;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.example.taimu.activity.MainActivity;
import com.example.taimu.activity.MessageActivity;
import com.example.taimu.activity.MessageContentActivity;
import com.example.taimu.activity.StartActivity;
import com.example.taimu.activity.WebViewActivity;
import com.example.taimu.utils.SharePreferenceUtils;
import com.tencent.android.tpush.XGNotifaction;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notices, push, web page, system notification, update. */
public class NoticePushJobsTest extends JobTestBase {
    @Test
    public void noticesRefreshOnOpenShowUnreadDotsAndClearAll() throws Exception {
        // The alerts are added after sign-in so the notices list fetches them when it opens.
        MainActivity main = signInWithCar();
        service.alert(SN, "震动报警");
        service.alert(SN, "断电报警");
        MessageActivity list = openNotices(main);
        RecyclerView rows = recycler(list);
        assertEquals(2, rows.getChildCount());
        assertEquals("我的车", text(rows.getChildAt(0), R.id.car_name));
        // Row 0 ends with the alert sent second, so the newest notice is listed first.
        assertTrue(text(rows.getChildAt(0), R.id.car_distance).endsWith("断电报警"));
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.isred).getVisibility());
        tap(list, R.id.right_tv);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clearing everything asks for confirmation first; after "确定" the service holds no
        // notices, the list shows 无通知 and the clear button is hidden.
        assertTrue(shows(dialog.getWindow().getDecorView(), "确定要清空通知吗?"));
        press(dialog, "确定");
        waitForToast("删除成功");
        assertTrue(service.notices().isEmpty());
        waitFor("empty list", () -> shows(list.getWindow().getDecorView(), "无通知"));
        assertEquals(View.GONE, list.findViewById(R.id.right_tv).getVisibility());
    }

    @Test
    public void noticeIsMarkedReadSwitchesPowerRestartsAndIsDeleted() throws Exception {
        MainActivity main = signInWithCar();
        service.alert(SN, "震动报警");
        MessageActivity list = openNotices(main);
        // Opening a notice marks it read on the service, which the test sees as readstatus "Y".
        recycler(list).getChildAt(0).performClick();
        MessageContentActivity notice = follow(list, MessageContentActivity.class);
        waitFor("read", () -> "Y".equals(service.notices().get(0).readstatus));
        assertEquals("我的车", text(notice, R.id.car_name));
        assertEquals("已通电", text(notice, R.id.tv_title));

        // Switching power asks for a password. After the wrong one the same dialog is still used
        // for the second try, and success sets the car's power to "N" and updates the title.
        tap(notice, R.id.dd);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText("wrong");
        press(dialog, "确定");
        waitForToast("密码错误");
        ((EditText) dialog.findViewById(R.id.edittext)).setText("123456");
        press(dialog, "确定");
        waitForToast("设置成功");
        assertEquals("N", service.car(SN).power);
        assertEquals("已断电", text(notice, R.id.tv_title));

        // The restart must be confirmed, and the service then records exactly one restart for SN.
        tap(notice, R.id.restart_car);
        press(ShadowDialog.getLatestDialog(), "确定");
        waitForToast("重启指令已发送");
        assertEquals(Arrays.asList(SN), service.restarts());

        // The right button deletes this notice and closes the screen.
        assertEquals("删除", text(notice, R.id.right_tv));
        tap(notice, R.id.right_tv);
        waitForToast("删除成功");
        assertTrue(service.notices().isEmpty());
        assertTrue(notice.isFinishing());
    }

    @Test
    public void pushNoticeShowsDialogAndOkOpensWebPageOrNotices() throws Exception {
        MainActivity main = signInWithCar();
        // A push whose custom content holds a web_url shows a dialog whose OK opens
        // WebViewActivity with that URL, and one system notification is posted.
        assertTrue(XGPushManager.deliver(new XGNotifaction(app(), "活动", "点此查看", "{\"web_url\":\"http://www.example.com/a\"}")));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(shows(dialog.getWindow().getDecorView(), "点此查看"));
        press(dialog, "确定");
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.example.com/a", web.getStringExtra("url"));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        // A push with empty custom content leads OK to the notices list instead, and the posted
        // notifications are cleared.
        XGPushManager.deliver(new XGNotifaction(app(), "报警", "车辆震动", ""));
        idle();
        press(ShadowDialog.getLatestDialog(), "确定");
        follow(main, MessageActivity.class);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void xgPushTokenIsUploaded() throws Exception {
        signInWithCar();
        // After sign-in the push token is uploaded and stored by the service under the user name.
        waitFor("push token", () -> service.pushTokens().get("demo") != null);
        assertFalse(service.pushTokens().get("demo").isEmpty());
    }

    @Test
    public void webPageLoadsItsUrlAndTakesTheTitle() throws Exception {
        Intent intent = new Intent(app(), WebViewActivity.class).putExtra("url", "http://www.example.com/news");
        WebViewActivity page = launch(WebViewActivity.class, intent);
        WebView web = (WebView) page.findViewById(R.id.webview);
        assertEquals("http://www.example.com/news", shadowOf(web).getLastLoadedUrl());
        // The web client is called directly with a title to simulate a loaded page, and the
        // screen's title must take it.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "新闻");
        assertEquals("新闻", text(page, R.id.title));
    }

    @Test
    public void autoLoginOfferingAnUpdateDownloadsThePackageAndOpensTheInstaller() throws Exception {
        // The offered package is these bytes, and the preferences below are what StartActivity
        // reads to log in without the login screen ("frist" is the key as the app spells it).
        byte[] apk = "PK-new-package".getBytes("UTF-8");
        service.setLatestVersion("2.7.0", apk);
        int uid = service.addUser("demo", "123456", "13800000000");
        SharePreferenceUtils config = new SharePreferenceUtils(app(), "CONFIG");
        config.setBoolean("frist", true);
        config.setString("username", "demo");
        config.setString("password", "123456");
        config.setString("uid", String.valueOf(uid));
        StartActivity start = launch(StartActivity.class);
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(shows(dialog.getWindow().getDecorView(), "发现新版本，是否立即更新？"));
        press(dialog, "立即更新");
        waitFor("installer", () -> shadowOf(start).peekNextStartedActivity() != null);
        Intent install = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent must point at a file whose contents equal the served package byte
        // for byte.
        assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath())));
        assertTrue(service.requests().contains("GET /download/taimu-2.7.0.apk"));
    }

    /** On EMUI and on MIUI the push token reaches the service, a message a notification. */
    @Test
    public void huaweiAndXiaomiPushHandTheirTokenAndMessagesToTheApp() throws Exception {
        // The EMUI property exists only during sign-in; the finally block removes it so the later
        // launch does not see it.
        File emui = property("ro.build.version.emui", "EmotionUI_8.0");
        try {
            signInWithCar();
        } finally {
            emui.delete();
        }
        waitFor("HMS token", () -> service.pushTokens().get("demo") != null);
        String hmsToken = service.pushTokens().get("demo");
        byte[] message = "{\"web_url\":\"http://www.example.com/a\",\"notification_title\":\"活动\"}".getBytes("UTF-8");
        Notification n = notification(() -> com.huawei.hms.support.api.push.HuaweiPush.deliver(app(), message));
        assertEquals("活动", n.extras.getString(Notification.EXTRA_TITLE));
        n.contentIntent.send();
        Intent tap = shadowOf(app()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("http://www.example.com/a", tap.getStringExtra("url"));

        File miui = property("ro.miui.ui.version.name", "V10");
        try {
            launch(MainActivity.class);
        } finally {
            miui.delete();
        }
        // A changed token for "demo" shows that MIUI registration replaced the HMS token.
        waitFor("Xiaomi regId", () -> !hmsToken.equals(service.pushTokens().get("demo")));
        n = notification(() -> com.xiaomi.mipush.sdk.MiPushClient.deliver(app(), "{}"));
        // A message with no fields gets the default text, and tapping its notification opens
        // StartActivity.
        assertEquals("你有一条未读消息", n.extras.getString(Notification.EXTRA_TEXT));
        n.contentIntent.send();
        assertEquals(StartActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Delivers a push message and waits for the system notification it posts (id 0). */
    private Notification notification(Callable<Boolean> deliver) throws Exception {
        // cancelAll first ensures that notification id 0 comes from this delivery.
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        assertTrue(deliver.call());
        waitFor("a notification", () -> shadowOf(manager).getNotification(0) != null);
        return shadowOf(manager).getNotification(0);
    }

    /** The mail icon on the positions tab. */
    private MessageActivity openNotices(MainActivity main) throws Exception {
        main.tabIndicator.getmContent().getView().findViewById(R.id.right_iv).performClick();
        MessageActivity list = follow(main, MessageActivity.class);
        // Rows are filled after the notices reply arrives, so the test waits for at least one.
        waitFor("notices", () -> recycler(list).getChildCount() > 0);
        return list;
    }

    private RecyclerView recycler(Activity a) {
        return find(a.getWindow().getDecorView(), RecyclerView.class);
    }

    /**
     * A view that holds the text but is hidden, or sits under a hidden parent, does not count.
     */
    private static boolean shows(View root, String text) {
        View v = withText(root, text);
        return v != null && v.isShown();
    }

    /** Sets a system property that getprop (the stand-in in stubs/bin) answers; returns its file. */
    private static File property(String name, String value) throws Exception {
        // GETPROP_DIR must be set in the environment; each property is one file named after it,
        // holding the value and a newline.
        File file = new File(System.getenv("GETPROP_DIR"), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), (value + "\n").getBytes());
        return file;
    }
}
