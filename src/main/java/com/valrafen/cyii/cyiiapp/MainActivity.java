/*
 * Hosts a navigation drawer and swaps the fragment in content_frame for the drawer item that is
 * picked. onCreate wires the drawer toggle and listener, and only on a fresh start does it check
 * and show the nav_water item. Every selection goes through displayView, which always closes the
 * drawer. The logout item clears the stored credentials through WinccCommunicator and starts
 * LoginActivity without replacing the fragment. The fragment interaction callbacks are accepted
 * and ignored.
 */
package com.valrafen.cyii.cyiiapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.valrafen.cyii.cyiiapp.WaterViews.RatiosGraphsFragment;
import com.valrafen.cyii.cyiiapp.WaterViews.WaterAccumulatedFragment;
import com.valrafen.cyii.cyiiapp.WaterViews.WaterDeliveredFragment;
import com.valrafen.cyii.cyiiapp.WaterViews.WaterPurifiedFragment;
import com.valrafen.cyii.cyiiapp.WaterViews.WaterReusedFragment;

/**
 * Holds the navigation drawer and shows the screen of the drawer item chosen, the water view
 * first.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        WaterDeliveredFragment.OnFragmentInteractionListener, WaterAccumulatedFragment.OnFragmentInteractionListener,
        WaterPurifiedFragment.OnFragmentInteractionListener, WaterReusedFragment.OnFragmentInteractionListener,
        RatiosGraphsFragment.OnFragmentInteractionListener, AlarmListFragment.OnFragmentInteractionListener {

    /**
     * Package-private; the tests in this package read its menu directly.
     */
    NavigationView navigationView;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Matches the toggle's indicator to the drawer's current open or closed state.
        toggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // With a saved state the fragment manager restores the last fragment itself, and showing
        // nav_water again would replace it.
        if (savedInstanceState == null) {
            navigationView.setCheckedItem(R.id.nav_water);
            displayView(R.id.nav_water);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button press to open or close the drawer; anything it does
        // not handle falls through to the default handling.
        return toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        displayView(item.getItemId());
        // Returning false for logout leaves that item unchecked, so the previously checked screen
        // stays highlighted in the drawer.
        return item.getItemId() != R.id.nav_logout;
    }

    /**
     * Replaces the screen's fragment with the one of the drawer item viewId. Logging out forgets
     * the stored credentials and opens the login screen.
     */
    public void displayView(int viewId) {
        Fragment fragment = null;
        switch (viewId) {
            case R.id.nav_water:
                fragment = WaterDeliveredFragment.newInstance("", "");
                break;
            case R.id.nav_accumulated:
                fragment = WaterAccumulatedFragment.newInstance("", "");
                break;
            case R.id.nav_purified:
                fragment = WaterPurifiedFragment.newInstance("", "");
                break;
            case R.id.nav_reused:
                fragment = WaterReusedFragment.newInstance("", "");
                break;
            case R.id.nav_ratios:
                fragment = RatiosGraphsFragment.newInstance("", "");
                break;
            case R.id.nav_alarms:
                fragment = AlarmListFragment.newInstance();
                break;
            case R.id.nav_logout:
                // The preferences file named by R.string.shared_preferences is opened here and
                // passed in, so the credentials are removed from that file.
                WinccCommunicator.getInstance().removeCredentialsPreference(this,
                        getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE));
                startActivity(new Intent(this, LoginActivity.class));
                break;
        }
        // Logout or an unknown id leaves fragment null, and the current fragment then stays in
        // place.
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
        // Runs for every id, logout included, so the drawer is closed after each selection.
        drawer.closeDrawer(GravityCompat.START);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
