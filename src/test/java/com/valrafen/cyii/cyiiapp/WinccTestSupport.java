package com.valrafen.cyii.cyiiapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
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
        server = new WinccServer(0, new File("stubs/wincc/wincc-data.json"));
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

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
