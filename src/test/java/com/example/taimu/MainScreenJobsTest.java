/*
 * Drives the main activity through the inherited JobTestBase helpers (service, signIn, idle,
 * waitFor, later, launch, text, tap, find) against a simulated vehicle service. Each test seeds
 * the service with cars, reports and alerts, signs in, then works the screen by clicking views. It
 * checks the shown fragment, map markers, counters, toasts and the intents that get started.
 * Requests and replies run on other threads, so every click is followed by idle() or waitFor()
 * before anything is asserted. The private helpers at the end open the trajectory tab, set the
 * picker dialogs and read private fields by reflection.
 */
package com.example.taimu;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.Polyline;
import com.example.taimu.activity.MainActivity;
import com.example.taimu.activity.MessageActivity;
import com.example.taimu.activity.TestActivity;
import com.example.taimu.activity.TrajectoryActivity;
import com.example.taimu.frame.BaseFragment;
import com.example.taimu.frame.FortificationFragment;
import com.example.taimu.frame.PosttionFragment;
import com.example.taimu.frame.TrajectoryHomeFragment;
import com.example.taimu.frame.VehicleFragment;
import com.example.taimu.utils.TrajectoryUtils;
import com.example.taimu.widget.DatePicker;
import com.example.taimu.widget.TimePicker;
import com.jauker.widget.BadgeView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.view.annotation.ContentView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's tabs, positions map, trajectory query and playback. */
public class MainScreenJobsTest extends JobTestBase {
    /**
     * Four device serials used as car keys; each test seeds only the ones it needs, under the user
     * "demo".
     */
    private static final String A = "860000000000001", B = "860000000000002", C = "860000000000003", D = "860000000000004";

    /** A page shown over the tabs with MainActivity.showFragment. */
    @ContentView(R.layout.car_item)
    public static class Page extends BaseFragment {
    }

    /**
     * Clicks the four tabs in order, checking each title, the fragment shown and which tab is
     * selected. It then lays a page over the tabs and checks that back restores the tab that was
     * current, not the first one.
     */
    @Test
    public void tabsSwitchAndBackReturnsToTheTab() throws Exception {
        MainActivity main = signIn();
        // The indicator's first child is the row of tab views, and index i of titles and kinds
        // describes the tab at position i.
        LinearLayout tabs = (LinearLayout) main.tabIndicator.getChildAt(0);
        Class<?>[] kinds = {PosttionFragment.class, TrajectoryHomeFragment.class, FortificationFragment.class, VehicleFragment.class};
        String[] titles = {"方\t\t位", "轨\t\t迹", "设\t\t防", "车\t\t辆"};
        assertEquals(4, tabs.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
            tabs.getChildAt(i).performClick();
            idle();
            assertShown(main, kinds[i], i);
        }
        // The getcar request is sent off the main thread, so the test polls the service's request
        // log instead of asserting at once.
        waitFor("getcar from the tabs", () -> service.requests().contains("GET /api/getcar"));
        main.selectTab(2);
        idle();
        assertShown(main, FortificationFragment.class, 2);

        // While a page from showFragment is up, no tab is selected; onBackPressed must then bring
        // back tab 2, which selectTab chose just before.
        Page page = new Page();
        main.showFragment(page);
        idle();
        assertTrue(page.isVisible());
        for (int i = 0; i < 4; i++) {
            assertFalse(tabs.getChildAt(i).isSelected());
        }
        main.onBackPressed();
        idle();
        assertShown(main, FortificationFragment.class, 2);
        assertTrue(page.isHidden());
    }

    /**
     * Covers the positions tab: the counters, the alert badge, the car markers across two periodic
     * refreshes, marker selection, the shortcut buttons, and a late reply that arrives after the
     * screen is destroyed.
     */
    @Test
    public void positionsCountsMarkersRefreshBadgeAndCounts() throws Exception {
        long now = System.currentTimeMillis();
        // The expected counters come from this seeding: three bound cars, one with alertstatus
        // "Y", and 丙车, which never reports.
        service.addCar("demo", A, "甲车").alertstatus = "Y";
        service.report(A, now - 60000, 39.9087, 116.3975, 30);
        service.addCar("demo", B, "乙车");
        service.report(B, now - 60000, 39.9100, 116.4000, 20);
        service.addCar("demo", C, "丙车");
        // Two alerts make the unread badge read "2".
        service.alert(A, "震动报警");
        service.alert(A, "断电报警");
        MainActivity main = signIn();
        PosttionFragment pos = (PosttionFragment) main.tabIndicator.getmContent();
        View view = pos.getView();
        waitFor("counts", () -> "3".equals(text(view, R.id.bd_car_number)));
        assertEquals("1", text(view, R.id.sf_car_number));
        assertEquals("1", text(view, R.id.sx_car_number));
        BadgeView badge = badge(view);
        waitFor("badge", () -> "2".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
        AMap map = ((MapView) view.findViewById(R.id.map)).getMap();
        // The location is fed straight into onLocationChanged, and the map's own location is
        // expected to follow it.
        AMapLocation me = new AMapLocation("gps");
        me.setLatitude(39.90);
        me.setLongitude(116.39);
        pos.onLocationChanged(me);
        idle();
        assertEquals(39.90, map.getMyLocation().getLatitude(), 1e-6);
        // cars() keeps only markers that carry an object, so the user's location marker is left
        // out; there are two because 丙车 has no position.
        List<Marker> markers = cars(pos);
        assertEquals(2, markers.size());
        Marker a = marker(markers, "甲车");
        assertEquals(new LatLng(39.9087, 116.3975), a.getPosition());
        assertEquals(new LatLng(39.9100, 116.4000), marker(markers, "乙车").getPosition());

        // next refresh: 甲车 moves, 丁车 is new; then 乙车 lapses and is removed on the one after
        service.report(A, now, 39.9200, 116.3975, 40);
        service.addCar("demo", D, "丁车");
        service.report(D, now, 39.9250, 116.4050, 10);
        // later(5000) lets the next periodic refresh fire, which should add 丁车 and move 甲车.
        later(5000);
        waitFor("丁车 added", () -> cars(pos).size() == 3);
        // The marker is moved gradually rather than set, so the test waits until it leaves the old
        // latitude and then checks it has not passed the newly reported 39.9200.
        waitFor("甲车 moving", () -> a.getPosition().latitude > 39.9087);
        assertTrue(a.getPosition().latitude <= 39.9200);
        assertEquals("4", text(view, R.id.bd_car_number));
        // A status of 已失效 on the service side should make the following refresh drop 乙车's marker,
        // raise the lost count to 2 and show a toast.
        service.car(B).status = "已失效";
        later(5000);
        waitFor("乙车 lost", () -> "2".equals(text(view, R.id.sx_car_number)));
        assertNull(marker(cars(pos), "乙车"));
        assertEquals("乙车车辆丢失", ShadowToast.getTextOfLatestToast());

        // Markers start green; tapping one turns it red, opens its info window and zooms the
        // camera to the map's maximum level.
        assertEquals("green", colour(marker(cars(pos), "丁车")));
        assertEquals("green", colour(a));
        pos.onMarkerClick(a);
        idle();
        assertEquals("red", colour(a));
        assertTrue(a.isInfoWindowShown());
        assertEquals(map.getMaxZoomLevel(), map.getCameraPosition().zoom, 0.01);

        // The mail icon opens the notices screen and hides the badge.
        view.findViewById(R.id.right_iv).performClick();
        assertEquals(MessageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, badge.getVisibility());

        // sfcl jumps to tab 2. setCurrent(0) brings the positions view back before bdcl is
        // clicked, because both shortcuts belong to that view.
        view.findViewById(R.id.sfcl).performClick();
        idle();
        assertShown(main, FortificationFragment.class, 2);
        main.tabIndicator.setCurrent(0);
        view.findViewById(R.id.bdcl).performClick();
        idle();
        assertShown(main, VehicleFragment.class, 3);

        // a refresh answered after the screen closed is dropped
        main.tabIndicator.setCurrent(0);
        idle();
        // Holding the service's monitor while the activity is destroyed keeps the reply to this
        // refresh waiting until destruction is done. The test makes no assertion afterwards: it
        // passes as long as handling that late reply throws nothing.
        int asked = count("GET /api/getindex");
        synchronized (service) { // the service answers once the screen is gone
            later(5000);
            controllers.get(controllers.size() - 1).pause().stop().destroy();
        }
        waitFor("the refresh asked", () -> count("GET /api/getindex") > asked);
        Thread.sleep(300);
        idle();
    }

    /**
     * Covers the trajectory query: choosing a car from the popup list, refusing an end time before
     * the start, a span with no reports, the day wheel following the month, and a good span that
     * opens playback.
     */
    @Test
    public void trajectoryQueryPicksCarAndSpanRefusesBadSpansAndOpensPlayback() throws Exception {
        MainActivity main = logInWithTrack();
        View view = trajectoryTab(main);
        view.findViewById(R.id.layout_1).performClick();
        // The car list belongs to the activity, and its grandparent is the popup panel that
        // layout_1 makes visible.
        ListView list = (ListView) main.findViewById(R.id.list);
        assertEquals(View.VISIBLE, ((View) list.getParent().getParent()).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // Measuring and laying out the list makes it create its row views; without this getChildAt
        // returns null and the item clicks have nothing to pass.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("乙车", text(view, R.id.c_car_name));
        view.findViewById(R.id.layout_1).performClick();
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("甲车", text(view, R.id.c_car_name));

        // An end of 07:30 before a start of 09:00 must be refused on the client, so no
        // gettrajectory request is ever sent.
        pick(view, R.id.layout_2, 2024, 5, 1, 9, 0);
        pick(view, R.id.layout_3, 2024, 5, 1, 7, 30);
        assertEquals("2024-05-01 09:00", text(view, R.id.start_time));
        assertEquals("2024-05-01 07:30", text(view, R.id.end_time));
        view.findViewById(R.id.right_tv).performClick();
        waitForToast("结束时间必须大于开始时间");
        assertFalse(service.requests().contains("GET /api/gettrajectory"));

        // This span is valid but holds no reports (they are all on day 1), so getgps is asked and
        // its empty answer shows a toast instead of opening playback.
        pick(view, R.id.layout_2, 2024, 5, 2, 7, 30);
        pick(view, R.id.layout_3, 2024, 5, 2, 9, 0);
        view.findViewById(R.id.right_tv).performClick();
        waitForToast("无可回放轨迹");
        assertTrue(service.requests().contains("GET /api/getgps"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // the day wheel follows the month: 31 January turned to February is the 29th (2024); March has a 31st
        pick(view, R.id.layout_2, 2024, 1, 31, 7, 30);
        turnMonth(view, 2, 0);
        assertEquals("2024-02-29 07:30", text(view, R.id.start_time));
        turnMonth(view, 3, 31);
        assertEquals("2024-03-31 07:30", text(view, R.id.start_time));

        // 07:30 to the 09:00 end set earlier covers all four reports; the playback intent carries
        // the start time, the GPS JSON with four points and the car's data JSON.
        pick(view, R.id.layout_2, 2024, 5, 1, 7, 30);
        Intent next = query(main, view);
        assertEquals(TrajectoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2024-05-01 07:30", next.getStringExtra("start_time"));
        assertEquals(4, new JSONObject(next.getStringExtra("gps")).getJSONArray("trajectory").length());
        assertEquals("甲车", new JSONObject(next.getStringExtra("data")).getJSONObject("data").getString("carname"));
    }

    /**
     * Opens playback for the four seeded reports and checks the summary, the drawn route, the
     * moving marker, pause and resume on one thread, and play to the end on both playback pages.
     */
    @Test
    public void playbackShowsSummaryRouteAndPlaysToTheEnd() throws Exception {
        MainActivity main = logInWithTrack();
        View view = trajectoryTab(main);
        pick(view, R.id.layout_2, 2024, 5, 1, 7, 30);
        pick(view, R.id.layout_3, 2024, 5, 1, 9, 0);
        Intent intent = query(main, view);
        TrajectoryActivity play = launch(TrajectoryActivity.class, intent);
        // The summary figures come from the seeded reports. The top speed is 40 from the
        // alternating 30/40. The mileage is three steps of 0.0003 degrees latitude, about 0.033 km
        // each, so 0.10 km. The driving time is 3 minutes from first to last report, and 0.10 km
        // in 3 minutes gives the 2.0 km/h average.
        assertEquals("车辆: 甲车 日期: 2024-05-01\n最高速度: 40.0 km/h 平均速度: 2.0 km/h\n里程: 0.10 km 行驶时间: 00:03:00",
                text(play, R.id.drgk));
        // The last route point is 39.9 + 3 × 0.0003 = 39.9009.
        Polyline route = (Polyline) field(field(play, "trajectoryUtils"), "mVirtureRoad");
        assertEquals(4, route.getPoints().size());
        assertEquals(39.9009, route.getPoints().get(3).latitude, 1e-5);
        assertEquals(android.graphics.Color.RED, route.getColor());
        // The moving marker starts at the first report, latitude 39.9.
        Marker car = (Marker) field(field(play, "trajectoryUtils"), "mMoveMarker");
        assertEquals(39.9, car.getPosition().latitude, 1e-5);
        assertEquals("播放", text(play, R.id.right_tv));
        tap(play, R.id.right_tv);
        waitFor("playing", () -> "暂停".equals(text(play, R.id.right_tv)));
        tap(play, R.id.right_tv);
        assertEquals("播放", text(play, R.id.right_tv));
        // Tapping again right after the pause must resume the same thread rather than start a
        // second one, and playbackThreads() checks that only one thread is running the playback
        // code.
        play.findViewById(R.id.right_tv).performClick(); // replayed at once: the paused thread plays on
        assertEquals(1, playbackThreads());
        waitForToast("播放完成");
        assertEquals("播放", text(play, R.id.right_tv));

        // The same intent, with its class changed, opens TestActivity, which must also run
        // playback through to the end.
        intent.setClass(app(), TestActivity.class);
        TestActivity test = launch(TestActivity.class, intent);
        tap(test, R.id.right_tv);
        waitFor("test page playing", () -> "暂停".equals(text(test, R.id.right_tv)));
        waitFor("test page played", () -> "播放".equals(text(test, R.id.right_tv)));
    }

    // ---- helpers ----

    /** 甲车 reported four times on 2024-05-01 from 08:00, a minute apart, going north; 乙车 never. */
    private MainActivity logInWithTrack() throws Exception {
        // SimpleDateFormat parses in the JVM's default time zone, so t is 08:00 local time, which
        // matches the pickers the query tests set.
        long t = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-05-01 08:00").getTime();
        service.addCar("demo", A, "甲车");
        service.addCar("demo", B, "乙车");
        for (int i = 0; i < 4; i++) {
            // This yields latitudes 39.9, 39.9003, 39.9006 and 39.9009, and speeds 30, 40, 30, 40
            // from i % 2.
            service.report(A, t + i * 60000, 39.9 + i * 0.0003, 116.4, 30 + 10 * (i % 2));
        }
        return signIn();
    }

    /** Opens the 轨迹 tab and waits for its cars; returns its view. */
    private View trajectoryTab(MainActivity main) throws Exception {
        ((LinearLayout) main.tabIndicator.getChildAt(0)).getChildAt(1).performClick();
        idle();
        View view = ((TrajectoryHomeFragment) main.tabIndicator.getmContent()).getView();
        // The first car's name appearing in the tab is the sign that its car list has loaded.
        waitFor("cars", () -> "甲车".equals(text(view, R.id.c_car_name)));
        return view;
    }

    /** Taps 查看 and returns the activity it opens. */
    private Intent query(MainActivity main, View view) throws Exception {
        view.findViewById(R.id.right_tv).performClick();
        // peek leaves the started intent in place while polling; get then consumes it, so the next
        // check of started activities starts from nothing.
        waitFor("playback opened", () -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Reopens the row's date-time dialog at its date, turns the month (and the day, unless 0) and confirms. */
    private void turnMonth(View view, int mo, int d) {
        view.findViewById(R.id.layout_2).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        DatePicker date = find(dialog.getWindow().getDecorView(), DatePicker.class);
        // The month is set with the day the wheel already holds; with d of 0 the day is left for
        // the picker to adjust to the new month.
        date.setMonth(mo);
        if (d > 0) {
            date.setDay(d);
        }
        ((Button) dialog.findViewById(android.R.id.button1)).performClick();
        idle();
    }

    /** The threads now inside TrajectoryUtils' playback. */
    private static int playbackThreads() {
        // A thread counts once if any frame of its stack lies in a nested or anonymous class of
        // TrajectoryUtils; the break stops it being counted twice.
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().startsWith(TrajectoryUtils.class.getName() + "$")) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    /** Opens the date-time dialog of the row, turns its wheels and confirms. */
    private void pick(View view, int row, int y, int mo, int d, int h, int mi) {
        view.findViewById(row).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        DatePicker date = find(dialog.getWindow().getDecorView(), DatePicker.class);
        TimePicker time = find(dialog.getWindow().getDecorView(), TimePicker.class);
        // Setting day 1 first means the year and month changes never meet a day the target month
        // lacks; for example, a wheel left on the 31st could otherwise be altered when it is moved
        // to a 30-day month.
        date.setDay(1);
        date.setYear(y);
        date.setMonth(mo);
        date.setDay(d);
        time.setHourOfDay(h);
        time.setMinute(mi);
        ((Button) dialog.findViewById(android.R.id.button1)).performClick();
        idle();
    }

    /**
     * Checks that the indicator's content is of the given kind, that exactly one fragment in the
     * manager is visible, and that only the given tab is selected.
     */
    private void assertShown(MainActivity main, Class<?> kind, int tab) {
        Fragment shown = main.tabIndicator.getmContent();
        assertTrue(kind.isInstance(shown));
        assertTrue(shown.isVisible());
        int visible = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) visible++;
        }
        assertEquals(1, visible);
        LinearLayout tabs = (LinearLayout) main.tabIndicator.getChildAt(0);
        for (int i = 0; i < 4; i++) {
            assertEquals(i == tab, tabs.getChildAt(i).isSelected());
        }
    }

    private static List<Marker> cars(PosttionFragment pos) {
        List<Marker> out = new ArrayList<>();
        for (Marker m : ((MapView) pos.getView().findViewById(R.id.map)).getMap().getMapScreenMarkers()) {
            if (m.getObject() != null) out.add(m);
        }
        return out;
    }

    private static Marker marker(List<Marker> markers, String title) {
        for (Marker m : markers) {
            if (title.equals(m.getTitle())) return m;
        }
        return null;
    }

    private static String colour(Marker m) {
        // Samples the pixel at (12, 12) of the marker's first icon and reports "red" when its red
        // channel is greater than its green one, and "green" otherwise.
        int c = m.getIcons().get(0).getBitmap().getPixel(12, 12);
        return android.graphics.Color.red(c) > android.graphics.Color.green(c) ? "red" : "green";
    }

    private static BadgeView badge(View view) {
        // The badge is looked for under the icon's parent, not under the icon itself.
        return find((View) view.findViewById(R.id.right_iv).getParent(), BadgeView.class);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass would throw NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
