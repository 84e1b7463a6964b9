/*
 * Base class for the job tests, running under Robolectric. Before each test it starts a fresh
 * vehicle service and grants the permissions the app asks for, and after each it tears down every
 * activity it launched and stops the service. Activities are launched through one method that
 * records their controllers. follow then opens whatever an activity started last, so a test walks
 * screen to screen as a user would. Server replies come on other threads, so waitFor alternates
 * draining the main looper with short sleeps until a condition holds or 10 s pass. tap waits out
 * the 300 ms click guard.
 */
package com.example.taimu;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.vehicleservice.VehicleService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the vehicle service stand-in and drives the app's screens as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    /** What StartActivity asks for; granted before each test. */
    protected static final String[] PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    /** The car of signInWithCar. */
    protected static final String SN = "860000000000001";
    /**
     * Replaced before each test, so no records or request log carry over between tests.
     */
    protected VehicleService service;
    protected final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startService() throws Exception {
        // A new service per test, set up with useAsProxy before any screen is opened.
        service = VehicleService.start().useAsProxy();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    @After
    public void stopService() {
        // Each controller is torn down on its own; a RuntimeException from one is swallowed so the
        // rest, and the service stop, still run.
        for (ActivityController<?> c : controllers) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        service.stop();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume to visible; the idle then runs
        // whatever it posted while starting.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        idle();
        return c.get();
    }

    /** Opens the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so each started activity can be followed
        // only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started from " + from, next != null);
        // Fails if the activity started was of another class than expected.
        assertTrue("started " + next.getComponent(), type.getName().equals(next.getComponent().getClassName()));
        return launch(type, next);
    }

    /** Signs in through LoginActivity and opens MainActivity as the app does. */
    protected com.example.taimu.activity.MainActivity signIn(String name, String pass) throws Exception {
        final com.example.taimu.activity.LoginActivity login = launch(com.example.taimu.activity.LoginActivity.class);
        type(login, R.id.name, name);
        type(login, R.id.pass, pass);
        tap(login, R.id.sign_in_button);
        // Peeks rather than consumes so follow below can take the intent; the wait covers the
        // login reply arriving on another thread.
        waitFor("a screen started from login", () -> shadowOf(login).peekNextStartedActivity() != null);
        return follow(login, com.example.taimu.activity.MainActivity.class);
    }

    /** Signs in as demo (123456, phone 13800000000). */
    protected com.example.taimu.activity.MainActivity signIn() throws Exception {
        service.addUser("demo", "123456", "13800000000");
        return signIn("demo", "123456");
    }

    /** Signs in as demo, who has one car, 我的车 (SN), that has reported twice: 10 km north at 42 km/h. */
    protected com.example.taimu.activity.MainActivity signInWithCar() throws Exception {
        service.addCar("demo", SN, "我的车");
        // Two reports 1 s apart, the later one being the car's current position and speed.
        long now = System.currentTimeMillis();
        service.report(SN, now - 1000, 39.91, 116.4, 30);
        service.report(SN, now, 40.0, 116.4, 42);
        return signIn();
    }

    /** Opens an entry of the position page's left menu. */
    protected <T extends Activity> T fromMenu(com.example.taimu.activity.MainActivity main, int item, Class<T> type) {
        // The menu button lives on the current tab's page, while the menu items are found in
        // MainActivity's own views.
        main.tabIndicator.getmContent().getView().findViewById(R.id.left_iv).performClick();
        main.findViewById(item).performClick();
        idle();
        return follow(main, type);
    }

    /** How many times the service received the request ("METHOD path"). */
    protected int count(String request) {
        // Counts exact "METHOD path" entries in the service's log, so repeated calls are each
        // counted.
        return Collections.frequency(service.requests(), request);
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (replies arrive on other threads). */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked after each idle and before the deadline check, so one that
        // holds at the last poll still passes.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    protected void waitForToast(final String text) throws Exception {
        // Only matches plain-text toasts, since it reads Robolectric's recorded toast text rather
        // than a custom view.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected void idle() {
        // Runs every task now due on the main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void later(long ms) {
        // Moves the main looper clock forward by ms and runs the tasks that fall due.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    protected void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Taps as a person does: xUtils' @Event drops a click that comes within 300 ms of the last. */
    protected void tap(Activity a, int id) throws InterruptedException {
        // A missing id fails here with the id, rather than as a null pointer later.
        View v = a.findViewById(id);
        assertTrue("no view " + id, v != null);
        // 320 ms clears the 300 ms window, and idling on both sides lets the previous tap's work
        // finish and this tap's work run.
        Thread.sleep(320);
        idle();
        v.performClick();
        idle();
    }

    protected String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The views of the type in the tree, in layout order. */
    protected static <T> List<T> findAll(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order walk: the root counts if it matches, then each child subtree in order, so
        // parents come before their children.
        if (type.isInstance(v)) {
            found.add(type.cast(v));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found.addAll(findAll(((ViewGroup) v).getChildAt(i), type));
        }
        return found;
    }

    protected static <T> T find(View v, Class<T> type) {
        List<T> found = findAll(v, type);
        // The first match in layout order, or null when there is none.
        return found.isEmpty() ? null : found.get(0);
    }

    protected static TextView withText(View root, String text) {
        // Needs an exact, whole-text match; returns the first such view or null.
        for (TextView v : findAll(root, TextView.class)) {
            if (text.equals(v.getText().toString())) {
                return v;
            }
        }
        return null;
    }

    /** Taps the dialog's button with this label. */
    protected void press(Dialog dialog, String label) {
        // Searches the dialog's whole window, so both app buttons and framework dialog buttons are
        // found by label.
        View button = withText(dialog.getWindow().getDecorView(), label);
        assertTrue("no button " + label, button != null);
        button.performClick();
        idle();
    }
}
