/*
 * Checks under Robolectric that MainActivity starts with the delivered-water fragment in
 * content_frame and the water item checked, and that its drawer menu shows each of the seven
 * listed screens.
 */
package com.valrafen.cyii.cyiiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.Menu;

import com.valrafen.cyii.cyiiapp.WaterViews.WaterDeliveredFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends WinccTestSupport {

    @Test
    public void startsOnTheWaterViewWithEveryScreenInTheDrawer() {
        // setup() drives the activity through create, start and resume, so the start screen is
        // expected to be in place when content_frame is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof WaterDeliveredFragment);
        Menu menu = activity.navigationView.getMenu();
        assertTrue(menu.findItem(R.id.nav_water).isChecked());
        int[] screens = {R.id.nav_water, R.id.nav_accumulated, R.id.nav_purified, R.id.nav_reused,
                R.id.nav_ratios, R.id.nav_alarms, R.id.nav_logout};
        for (int screen : screens) {
            assertTrue(menu.findItem(screen).isVisible());
        }
        // Comparing the count with the array also fails if the menu gains an item the test does
        // not list, so a new screen must be added to screens as well.
        assertEquals(screens.length, menu.size());
    }
}
