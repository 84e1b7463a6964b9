/*
 * Runs the app from its launcher screen under Robolectric as a walkthrough rather than a check: it
 * seeds the simulated service, taps through the guide pages and the login form, and prints the
 * text each screen shows. The service is stopped in the finally block whether or not a step fails.
 * Since replies come from other threads, each step is followed by idle() with a fixed wall-clock
 * time.
 */
package com.example.taimu;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.taimu.activity.StartActivity;
import com.example.vehicleservice.VehicleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: StartActivity, the manifest's launcher, under Robolectric with the
 * vehicle service stand-in running and a user who can log in (demo / 123456, one reporting car).
 * It walks the guide pages to Login, signs in, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The service is started before any activity is built, so the app's requests go to it.
        VehicleService service = VehicleService.start().useAsProxy();
        try {
            service.addUser("demo", "123456", "13800000000");
            service.addCar("demo", "860000000000001", "我的车");
            long now = System.currentTimeMillis();
            service.report("860000000000001", now - 60000, 39.9087, 116.3975, 30);
            service.report("860000000000001", now, 39.9120, 116.4010, 42);
            // Granting these in advance keeps location and storage access from being denied during
            // the walk.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");

            Activity start = show(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
            ViewPager pager = (ViewPager) start.findViewById(R.id.viewpager);
            // Jumps to the last guide page without animation; only an image that has a click
            // listener is tapped, so the loop clicks just the page that leads on.
            pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
            idle(200);
            for (int i = 0; i < pager.getChildCount(); i++) {
                View image = pager.getChildAt(i).findViewById(R.id.image);
                if (image.hasOnClickListeners()) {
                    System.out.println("> tap the last guide page");
                    image.performClick();
                }
            }
            Activity login = show(shadowOf(start).getNextStartedActivity());
            ((TextView) login.findViewById(R.id.name)).setText("demo");
            ((TextView) login.findViewById(R.id.pass)).setText("123456");
            System.out.println("> type demo / 123456, tap sign in");
            login.findViewById(R.id.sign_in_button).performClick();
            // Three seconds let the sign-in reply arrive; if no activity was started, the login
            // screen is printed instead, along with any toast explaining why.
            idle(3000);
            Intent next = shadowOf(login).getNextStartedActivity();
            if (next != null) {
                show(next);
            } else {
                print(login);
            }
        } finally {
            service.stop();
        }
    }

    private Activity show(Intent intent) throws Exception {
        // The activity class is taken from the intent's component name, and setup() runs it
        // through create, start and resume.
        Activity a = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        idle(2000);
        print(a);
        return a;
    }

    private void print(Activity a) {
        System.out.println("=== " + a.getClass().getSimpleName() + " ===");
        dump(a.getWindow().getDecorView());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void dump(View v) {
        // An invisible view is skipped together with everything under it.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /** Lets the replies from the stand-in (other threads) and the app's delays run. */
    private void idle(long ms) throws InterruptedException {
        // Alternates 50 ms of main-looper time with 25 ms of real sleep, so that posts from other
        // threads reach the looper; the loop stops on the wall clock.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }
}
