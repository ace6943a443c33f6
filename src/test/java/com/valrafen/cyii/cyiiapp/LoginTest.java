/*
 * Covers login and logout against the inherited server, and the cases in which HttpDigestAuth
 * passes a connection through. logIn builds a LoginActivity, fills both fields and taps sign-in;
 * the tests then check whether the activity finishes, the field error and the stored preferences.
 * The last test runs its own local HttpServer to show that tryAuth hands back the same connection
 * when no Digest challenge arrives.
 */
package com.valrafen.cyii.cyiiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.valrafen.cyii.cyiiapp.Classes.Digest.HttpDigestAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends WinccTestSupport {

    /**
     * setup runs create, start and resume, so the broadcast receiver is registered before the
     * click sends the request.
     */
    private LoginActivity logIn(String user, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        return activity;
    }

    @Test
    public void theRightPasswordLogsInAndIsStored() throws Exception {
        final LoginActivity activity = logIn(USER, PASSWORD);
        // Success is read from the activity finishing, which LoginActivity does only on errorCode
        // 0.
        idleUntil(activity::isFinishing);
        assertEquals(USER, preferences().getString(string(R.string.email_preference), null));
        assertEquals(PASSWORD, preferences().getString(string(R.string.password_preference), null));
        assertTrue(preferences().getBoolean(string(R.string.logged_in), false));
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndStoresNothing() throws Exception {
        LoginActivity activity = logIn(USER, "wrong");
        final EditText password = (EditText) activity.findViewById(R.id.password);
        idleUntil(() -> password.getError() != null);
        assertEquals(string(R.string.error_user_password_invalid), password.getError().toString());
        assertFalse(activity.isFinishing());
        // On failure neither the email nor the logged_in flag may exist in the preferences.
        assertFalse(preferences().contains(string(R.string.email_preference)));
        assertFalse(preferences().contains(string(R.string.logged_in)));
    }

    @Test
    public void loggingOutForgetsTheCredentialsSoAlarmsAreRefusedWithoutARequest() throws Exception {
        storeCredentials(USER, PASSWORD);
        // Selecting logout is expected to start LoginActivity and to clear the stored email and
        // the logged_in flag.
        open(R.id.nav_logout);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertNull(preferences().getString(string(R.string.email_preference), null));
        assertFalse(preferences().getBoolean(string(R.string.logged_in), false));

        // A request would meet no server here and fall back to the sample alarms.
        preferences().edit().putString(string(R.string.server_address_preference), "http://127.0.0.1:9").commit();
        final List<Intent> alarms = listen(AlarmListFragment.ALARM_LIST);
        WinccCommunicator.getInstance().sendRequestAlarms(RuntimeEnvironment.getApplication());
        idleUntil(() -> !alarms.isEmpty());
        // The request is expected to fail with errorCode 1 and AuthFailureError rather than
        // showing the sample alarms, which shows that the missing credentials stop it before any
        // connection is tried.
        assertEquals(1, alarms.get(0).getIntExtra("errorCode", 0));
        assertEquals("AuthFailureError", alarms.get(0).getStringExtra("errorString"));
    }

    @Test
    public void aConnectionThatMeetsNoDigestChallengeIsUsedAsItIs() throws Exception {
        // Port 0 lets the system pick a free port, and the loopback binding keeps the server local
        // to this machine.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/open", exchange -> {
            // A length of -1 means the response is sent with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        plain.createContext("/basic", exchange -> {
            // A 401 with a Basic rather than a Digest challenge must also come back unchanged,
            // because tryAuth answers only challenges that start with "Digest ".
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"x\"");
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        plain.start();
        try {
            for (String path : new String[] {"/open", "/basic"}) {
                URL url = new URL("http://127.0.0.1:" + plain.getAddress().getPort() + path);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // assertSame checks identity, so for neither path may a new connection be opened.
                assertSame(connection, new HttpDigestAuth().tryAuth(connection, USER, PASSWORD));
            }
        } finally {
            // Stopped in finally with no delay, so a failed assertion does not leave the server
            // running.
            plain.stop(0);
        }
    }
}
