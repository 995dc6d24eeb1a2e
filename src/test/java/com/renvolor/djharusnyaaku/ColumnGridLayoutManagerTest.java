/*
 * Checks that ColumnGridLayoutManager keeps its base span count on a default-size screen and
 * raises it on a wide one. It must also keep that count when the RecyclerView is detached and
 * attached again. Each test attaches the manager to a full-size RecyclerView in a real activity
 * and idles the main looper so layout runs.
 */
package com.renvolor.djharusnyaaku;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private FrameLayout root;

    private RecyclerView attach(ColumnGridLayoutManager manager) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(manager);
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.measure(0, 0);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return view;
    }

    @Test
    public void narrowScreenKeepsTheBaseSpanCount() {
        // An activity that is built but not set up serves only as the context.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(Robolectric.buildActivity(Activity.class).get(), 2);
        attach(manager);
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw1200dp-w1200dp-h1600dp-xhdpi")
    public void wideScreenPicksTheColumnsClosestToTheRequiredWidth() {
        // The qualifiers give 1200dp at xhdpi, two pixels per dp, hence the 2400-pixel width
        // checked below, where 4 columns are expected.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(Robolectric.buildActivity(Activity.class).get(), 2);
        RecyclerView view = attach(manager);
        assertEquals(2400, view.getWidth());
        assertEquals(4, manager.getSpanCount());

        // Removing and re-adding the view must leave the span count unchanged.
        root.removeView(view);
        root.addView(view);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(4, manager.getSpanCount());
    }
}
