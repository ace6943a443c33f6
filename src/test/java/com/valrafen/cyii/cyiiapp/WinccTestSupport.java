package com.valrafen.cyii.cyiiapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import wincc.WinccServer;

/**
 * Starts the WinCC stand-in on a free port for each test, with the shipped data file, and points
 * the app's server_address_preference at it.
 */
public abstract class WinccTestSupport {

    public static final String USER = "operador@aguas.example";
    public static final String PASSWORD = "depuradora";

    protected WinccServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes a free port, so tests never clash over a fixed one; the preference then
        // receives the actual address.
        server = new WinccServer(0, new File("stubs/wincc/wincc-data.json"));
        // commit rather than apply, so the address is written before any activity is built.
        preferences().edit().putString(string(R.string.server_address_preference), server.getAddress()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(string(R.string.shared_preferences), Context.MODE_PRIVATE);
    }

    /** Stores credentials the way a login does. */
    protected static void storeCredentials(String user, String password) {
        preferences().edit().putString(string(R.string.email_preference), user)
                .putString(string(R.string.password_preference), password)
                .putBoolean(string(R.string.logged_in), true).commit();
    }

    /** Collects the broadcasts the app sends on the action. */
    protected static List<Intent> listen(String action) {
        final List<Intent> received = new ArrayList<>();
        // Registered on the application rather than an activity, so it keeps receiving after the
        // activity is destroyed.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the main looper, so the list grows only while the looper is idled.
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    /** Starts the app and chooses the drawer item. */
    protected static MainActivity open(int navigationItem) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.navigationView.getMenu().performIdentifierAction(navigationItem, 0);
        // Runs the fragment transaction posted by the drawer action, so the chosen screen is
        // attached before this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Uses wall-clock time because the stub server and Volley answer on their own threads,
        // outside the looper.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles first, so a condition already met by queued work returns without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // Gives the server and Volley threads time to post their replies to the looper.
            Thread.sleep(20);
        }
    }
}
