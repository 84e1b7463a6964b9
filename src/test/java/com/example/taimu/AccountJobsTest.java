package com.example.taimu;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.example.taimu.activity.LoginActivity;
import com.example.taimu.activity.StartActivity;
import com.example.taimu.application.MyApplication;

import org.junit.Test;
import org.xutils.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1-8 and 22: first launch, sign-in, sign-up, passwords, static pages, log out. */
public class AccountJobsTest extends JobTestBase {

    @Test
    public void firstLaunchShowsFiveGuidePagesAndLastOpensLogin() throws Exception {
        assertTrue(app() instanceof MyApplication);
        assertNotNull(x.app());
        StartActivity start = launch(StartActivity.class);
        ViewPager pager = (ViewPager) start.findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, ((LinearLayout) start.findViewById(R.id.index_layout)).getChildCount());
        pager.setCurrentItem(4, false);
        idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.view.View image = pager.getChildAt(i).findViewById(R.id.image);
            if (image.hasOnClickListeners()) {
                image.performClick();
            }
        }
        follow(start, LoginActivity.class);
        assertTrue(start.prefs.getBoolean("frist"));
    }
}
