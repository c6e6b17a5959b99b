/*
 * Fills a ViewPager with three TextViews through setViewPagerAdapter, then checks that the adapter
 * counts all three and that each view ends up as the pager's own child.
 */
package com.valteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class setViewPagerAdapterTest {

    @Test
    public void fillsAViewPagerWithItsViews() {
        Activity c = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(c);
        ArrayList<Object> views = new ArrayList<Object>();
        for (int i = 0; i < 3; i++) {
            TextView t = new TextView(c);
            t.setText("页" + i);
            views.add(t);
        }
        // The pager is attached to the activity before the adapter is set, so it can lay out and
        // create its pages.
        c.setContentView(pager);
        new setViewPagerAdapter(pager, views);
        // Runs pending main-thread work so the pager has finished creating pages before the counts
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, pager.getAdapter().getCount());
        // All three pages are children at once, not only those next to the current page.
        assertEquals(3, pager.getChildCount());
        for (Object v : views) {
            assertSame(pager, ((View) v).getParent());
        }
    }
}
