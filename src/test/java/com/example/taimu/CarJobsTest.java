/*
 * Covers the car-side screens: the arming list, the arming settings page with switches, times and
 * the alarm number, the vehicles list, adding a car by scanned code, and the car details page with
 * power, restart and delete. Each test signs in as the demo user with the base class's reporting
 * car, opens a tab of MainActivity, and pulls its list to load rows. Server effects are checked on
 * the service's car records and its request log. Toasts are read through a helper that also
 * handles the app's icon toasts. A stepwise looper run catches a toast a later one would replace.
 */
package com.example.taimu;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.taimu.activity.AddCarActivity;
import com.example.taimu.activity.BindAlarmNumber;
import com.example.taimu.activity.EditFortificationActivity;
import com.example.taimu.activity.MainActivity;
import com.example.taimu.activity.SeeCarActivity;
import com.example.taimu.view.RefreshScrollRecyclerView;
import com.example.taimu.view.SlideSwitchView;
import com.example.taimu.widget.TimePicker;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Arming list and settings, vehicles list, add car, car details. */
public class CarJobsTest extends JobTestBase {
    @Test
    public void armingListArmsACar() throws Exception {
        MainActivity main = signInWithCar();
        // A second car marked invalid on the server, so the list shows a second row in its invalid
        // state.
        service.addCar("demo", "860000000000002", "旧车").status = "已失效";
        // Tab 2 is the arming list; tabs are chosen by position in the indicator.
        View page = showTab(main, 2);
        List<View> rows = pull(page, 2);
        assertEquals("我的车", text(rows.get(0), R.id.car_name));
        assertEquals("自动设防已关闭", text(rows.get(0), R.id.sfsm));
        assertEquals("车辆已失效", text(rows.get(1), R.id.sfsm));
        // the invalid car's switch is disabled: a tap asks nothing (the "车辆失效,无法设防!" branch is not reached)
        assertFalse(rows.get(1).findViewById(R.id.slideSwitch1).isEnabled());
        // The click reaches a disabled switch and must send nothing; the single setCarInfo count
        // below confirms it.
        rows.get(1).findViewById(R.id.slideSwitch1).performClick();

        rows.get(0).findViewById(R.id.slideSwitch1).performClick();
        // The server's alertstatus turning "Y" is the proof that arming was sent; the toast may
        // come later, so it is awaited on its own.
        waitFor("armed", () -> "Y".equals(service.car(SN).alertstatus));
        waitFor("toast", () -> "设防成功".equals(toastText()));
        assertEquals(1, count("POST /api/setCarInfo"));
        // Rows are read again after the reply because the list rebinds its rows with the new
        // state.
        rows = rows(page);
        assertEquals("自动设防已开启", text(rows.get(0), R.id.sfsm));
        assertTrue(((SlideSwitchView) rows.get(0).findViewById(R.id.slideSwitch1)).isOpened());
    }

    @Test
    public void armingSettingsSwitchesTimesAndAlarmNumber() throws Exception {
        // a switch tapped while the car is not loaded (its load refused: nobody signed in) asks nothing
        launch(EditFortificationActivity.class, new Intent(app(), EditFortificationActivity.class).putExtra("sn", SN))
                .findViewById(R.id.shefang).performClick();
        // Start time and alarm phone are set on the server before the page opens, so their
        // appearance shows the page loaded the car from the service.
        MainActivity main = signInWithCar();
        service.car(SN).starttime = "07:15";
        service.car(SN).alertphone = "13700000000";
        // The only row of the arming list opens the settings page for that car, passing its code
        // as "sn".
        pull(showTab(main, 2), 1).get(0).performClick();
        EditFortificationActivity edit = follow(main, EditFortificationActivity.class);
        assertEquals(SN, edit.getIntent().getStringExtra("sn"));
        waitFor("car loaded", () -> "07:15".equals(text(edit, R.id.start_time1)));
        assertEquals("13700000000", text(edit, R.id.alerphone));
        // The time rows' container stays hidden while auto-arming is off and appears once it is
        // switched on.
        assertEquals(View.GONE, edit.findViewById(R.id.layout_4).getVisibility());

        flip(edit, R.id.shefang, "自动设防已开启");
        assertEquals(View.VISIBLE, edit.findViewById(R.id.layout_4).getVisibility());
        flip(edit, R.id.zhendong, "震动报警开启");
        flip(edit, R.id.jianxian, "剪线报警开启");
        assertEquals("Y", service.car(SN).autoalert);
        assertEquals("Y", service.car(SN).shockalert);
        assertEquals("Y", service.car(SN).cuttinglinealert);

        // Each confirmed time is saved to the server, and setting the end time leaves the start
        // time as it was.
        pickTime(edit, R.id.layout_2, 8, 30);
        waitFor("start saved", () -> "08:30".equals(service.car(SN).starttime));
        pickTime(edit, R.id.layout_3, 22, 5);
        waitFor("end saved", () -> "22:05".equals(service.car(SN).endtime));
        assertEquals("08:30", service.car(SN).starttime);
        assertEquals("22:05", text(edit, R.id.end_time1));

        tap(edit, R.id.bdbjhm);
        // The intent is peeked before follow consumes it, so BindAlarmNumber's result can be
        // delivered against the same request.
        Intent asked = shadowOf(edit).peekNextStartedActivity();
        BindAlarmNumber bind = follow(edit, BindAlarmNumber.class);
        tap(bind, R.id.right_tv);
        waitForToast("电话号码不能为空！");
        // An empty number is refused with a toast and the page stays open.
        assertFalse(bind.isFinishing());
        type(bind, R.id.alert_number, "13900000000");
        tap(bind, R.id.right_tv);
        assertTrue(bind.isFinishing());
        // Robolectric does not route a finished activity's result back by itself, so the result
        // code and intent are handed to the settings page by hand.
        shadowOf(edit).receiveResult(asked, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        waitFor("number bound", () -> "13900000000".equals(text(edit, R.id.alerphone)));
        assertEquals("13900000000", service.car(SN).alertphone);
        waitFor("toast", () -> "报警号码已绑定!".equals(toastText()));
        assertEquals(4, count("POST /api/setCarInfo"));

        // a failed update leaves the switch as it was
        service.stop();
        SlideSwitchView shock = (SlideSwitchView) edit.findViewById(R.id.zhendong);
        shock.performClick();
        waitFor("设置失败", () -> "设置失败".equals(toastText()));
        // The shock switch was opened earlier; after the failure it is still open.
        assertTrue(shock.isOpened());
    }

    @Test
    public void vehiclesListShowsTheCars() throws Exception {
        MainActivity main = signInWithCar();
        // The row is then shown with a status text instead of the invalid state.
        service.car(SN).status = null; // a record without a status is taken as valid
        View page = showTab(main, 3);
        View row = pull(page, 1).get(0);
        assertEquals("我的车", text(row, R.id.car_name));
        // The status label ends with a space, and the assertion keeps it exact.
        assertEquals("状态:未设防 ", text(row, R.id.car_status));
        // Position and speed come from the later report: 40.0, 116.4 at 42, with the position
        // printed to six decimals.
        assertEquals("位置:40.000000,116.400000", text(row, R.id.car_location));
        assertEquals("速度:42km/h", text(row, R.id.car_speed));
        // Both mileages are the 0.09-degree northward step between the two reports, about 0.09 ×
        // 111 ≈ 10 km.
        assertEquals("当日里程:10km", text(row, R.id.car_mileage));
        assertEquals("总里程:10km", text(row, R.id.car_totlemileage));
    }

    @Test
    public void addCarTakesTheScannedCodeAndRefusesEmptyFields() throws Exception {
        MainActivity main = signInWithCar();
        // The add button sits in the vehicles tab's title bar.
        showTab(main, 3).findViewById(R.id.right_iv).performClick();
        AddCarActivity add = follow(main, AddCarActivity.class);
        // Empty fields are refused in order: first the name, then, once a name is typed, the code.
        tap(add, R.id.right_tv);
        waitForToast("设备名不能为空");
        type(add, R.id.car_name, "新车");
        tap(add, R.id.right_tv);
        waitForToast("设备码不能为空");

        // Camera permission is granted first so the scan button starts the scanner.
        shadowOf(app()).grantPermissions("android.permission.CAMERA");
        tap(add, R.id.scan);
        Intent asked = shadowOf(add).peekNextStartedActivity();
        // The extra is put on the intent the scanner is then started with.
        asked.putExtra("result_string", "860000000000009");
        CaptureActivity scanner = follow(add, CaptureActivity.class);
        // The scanner's result is handed back to the add page against the intent it asked with,
        // and the code field then shows the scanned value.
        shadowOf(add).receiveResult(asked, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("860000000000009", text(add, R.id.car_sn));
        tap(add, R.id.right_tv);
        waitForToast("添加成功");
        assertEquals("新车", service.car("860000000000009").name);
        // Moves the looper clock on 1 s so the delayed finish after success runs.
        later(1000);
        assertTrue(add.isFinishing());
    }

    @Test
    public void carDetailsPowerBehindPasswordRestartAndDelete() throws Exception {
        MainActivity main = signInWithCar();
        pull(showTab(main, 3), 1).get(0).performClick();
        SeeCarActivity see = follow(main, SeeCarActivity.class);
        assertEquals("车辆详情", text(see, R.id.title));
        assertEquals("设备码: " + SN, text(see, R.id.car_sn));
        assertTrue(text(see, R.id.car_distance).startsWith("状态: 未设防"));
        assertEquals("已通电", text(see, R.id.tv_title));

        // The power switch asks for the account password in a dialog before changing anything.
        see.findViewById(R.id.dd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edittext)).setText("654321");
        press(dialog, "确定");
        waitForToast("密码错误");
        // A wrong password leaves the server's power flag at "Y", and the same dialog takes the
        // next try.
        assertEquals("Y", service.car(SN).power);
        ((TextView) dialog.findViewById(R.id.edittext)).setText("123456");
        press(dialog, "确定");
        waitFor("power off", () -> "已断电".equals(text(see, R.id.tv_title)));
        assertEquals("N", service.car(SN).power);
        // After power-off the label and the switch both follow the server's new state "N".
        assertFalse(((SlideSwitchView) see.findViewById(R.id.dd)).isOpened());

        tap(see, R.id.restart_car);
        // Restart goes through a confirmation dialog, and the service records the car's code as
        // the first restart asked.
        press(ShadowDialog.getLatestDialog(), "确定");
        waitForToast("重启指令已发送");
        assertEquals(SN, service.restarts().get(0));

        // The getindex count is taken before the delete so exactly one map refresh can be counted
        // afterwards.
        int maps = count("GET /api/getindex");
        tap(see, R.id.delete_car);
        // no idle here: the reply and the map's refresh could both land in it and replace the toast
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        seeToast("删除成功");
        assertTrue(service.car(SN) == null);
        // the DeleteCar broadcast makes the map ask getindex again and drop the car's marker
        seeToast("我的车车辆丢失");
        // Deleting triggers exactly one more getindex request.
        assertEquals(maps + 1, count("GET /api/getindex"));
        later(1000);
        assertTrue(see.isFinishing());
    }

    // ---- helpers ----

    /** Runs the main looper one message at a time until the toast shows (a later one may replace it). */
    private void seeToast(String text) throws InterruptedException {
        // Unlike waitFor, which idles the whole queue, this runs one task at a time and checks
        // after each, so a toast is seen before a later task can replace it.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10000;
        while (!text.equals(toastText())) {
            // Gives up after 10 s; while the queue is empty it sleeps 20 ms so replies from other
            // threads can post work.
            assertTrue("no toast " + text, System.currentTimeMillis() < deadline);
            if (looper.isIdle()) {
                Thread.sleep(20);
            } else {
                looper.runOneTask();
            }
        }
    }

    /** Taps a settings switch and waits for the server's answer and the switch's feedback. */
    private void flip(Activity edit, int id, String toast) throws Exception {
        // The state before the tap is kept because success is judged by the switch changing, not
        // by a fixed value.
        SlideSwitchView s = (SlideSwitchView) edit.findViewById(id);
        boolean was = s.isOpened();
        s.performClick();
        waitFor(toast, () -> {
            // Each poll also moves the looper clock 100 ms so delayed work, such as the switch's
            // feedback, gets to run.
            later(100);
            return s.isOpened() != was && toast.equals(toastText());
        });
    }

    /** Opens the time dialog from the row, turns the wheels and confirms. */
    private void pickTime(Activity edit, int row, int hour, int minute) throws InterruptedException {
        tap(edit, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The custom TimePicker is found by type inside the dialog's window, and its wheels are
        // set directly.
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHourOfDay(hour);
        picker.setMinute(minute);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private View showTab(MainActivity main, int index) {
        ((LinearLayout) main.tabIndicator.getChildAt(0)).getChildAt(index).performClick();
        idle();
        // Returns the view of the fragment now shown, which the helpers search for lists and rows.
        return main.tabIndicator.getmContent().getView();
    }

    /**
     * Pulls the page's list down and waits for the given number of rows. autoRefresh makes the
     * pull's call: under Robolectric a drag shows the spinner, but SwipeRefreshLayout calls its
     * listener at the end of an animation that only runs when the view is drawn.
     */
    private List<View> pull(View page, int count) throws Exception {
        RefreshScrollRecyclerView list = (RefreshScrollRecyclerView) page.findViewById(R.id.prrv);
        list.autoRefresh();
        // Waits for the exact row count, so rows from the pull arriving after an earlier empty
        // state are awaited.
        waitFor(count + " rows", () -> rows(page).size() == count);
        return rows(page);
    }

    private List<View> rows(View page) {
        // Only the laid-out children are read, which are the rows on screen rather than the whole
        // adapter.
        RecyclerView recycler = find(page, RecyclerView.class);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(recycler.getChildAt(i));
        }
        return rows;
    }

    /** The latest toast's text, also for the toasts with an icon (toast_layout). */
    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // Icon toasts carry a custom view whose text sits in toast_msg; plain toasts fall back to
        // Robolectric's recorded text.
        View msg = toast.getView() == null ? null : toast.getView().findViewById(R.id.toast_msg);
        return msg != null ? ((TextView) msg).getText().toString() : ShadowToast.getTextOfLatestToast();
    }
}
