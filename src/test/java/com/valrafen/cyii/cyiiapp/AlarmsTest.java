/*
 * Exercises the alarm screen end to end against the inherited server, reading that server's state
 * with the app's own Digest client. The helpers get the list once it has rows, the status text of
 * one row, and one column of the server's alarm reply, so that each test can compare what the
 * screen shows with what the server holds. The tests cover opening alarms without a login, order
 * and the received flag, acknowledging from a dialog, push handling, the sorting comparator, the
 * fallback list with no connection, and a failed acknowledgement.
 */
package com.valrafen.cyii.cyiiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.valrafen.cyii.cyiiapp.Classes.AlarmItem;
import com.valrafen.cyii.cyiiapp.Classes.Digest.HttpDigestAuth;
import com.valrafen.cyii.cyiiapp.Firebase.C2DMReceiver;
import com.valrafen.cyii.cyiiapp.WaterViews.WaterDeliveredFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest extends WinccTestSupport {

    /**
     * Reduces alarms to their IDs so that their order can be checked with one list comparison.
     */
    private static List<String> ids(List<AlarmItem> alarms) {
        List<String> ids = new ArrayList<>();
        for (AlarmItem alarm : alarms) {
            ids.add(alarm.getID());
        }
        return ids;
    }

    private static ListView alarmList(MainActivity activity) throws Exception {
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The condition holds once an adapter is set and has at least one row, and the list is
        // returned only then.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    private static String status(ListView list, int row) {
        // Builds the row's view anew from the adapter, so the text reflects the adapter's current
        // item rather than a view already on screen.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.serviceStatus)).getText().toString();
    }

    /** One column of the stand-in's alarm reply, read as the app reads it. */
    private JSONArray serverColumn(String column) throws Exception {
        // Reads /HcoAlarmas directly, outside the app, so the assertions see the server's own
        // state.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getAddress() + "/HcoAlarmas").openConnection();
        // tryAuth answers the Digest challenge, and the connection it returns is the one read
        // below.
        connection = new HttpDigestAuth().tryAuth(connection, USER, PASSWORD);
        // The whole body is parsed as one JSON object, and one named array is taken from it, such
        // as "recibidas" or "acusadas".
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray(column);
    }

    @Test
    public void withoutLoginTheAlarmListOpensLoginAndReturnsToTheWaterView() {
        // No credentials are stored, so the alarms item is expected to start LoginActivity while
        // the water fragment stays and nav_water remains checked.
        MainActivity activity = open(R.id.nav_alarms);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WaterDeliveredFragment);
        assertTrue(activity.navigationView.getMenu().findItem(R.id.nav_water).isChecked());
    }

    @Test
    public void loggedInTheAlarmsAreListedInOrderAndMarkedReceived() throws Exception {
        storeCredentials(USER, PASSWORD);
        ListAdapter adapter = alarmList(open(R.id.nav_alarms)).getAdapter();
        List<AlarmItem> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add((AlarmItem) adapter.getItem(i));
        }
        // The expected order is the server's alarms after the app's sorting. All three must then
        // read "S" in the server's recibidas column, which shows that the app reported them as
        // received.
        assertEquals(Arrays.asList("2612110815", "2612100712", "2612101930"), ids(shown));
        idleUntil(() -> serverColumn("recibidas").toString().equals("[\"S\",\"S\",\"S\"]"));
    }

    @Test
    public void confirmingOnAnUnacknowledgedAlarmAcknowledgesIt() throws Exception {
        storeCredentials(USER, PASSWORD);
        final ListView list = alarmList(open(R.id.nav_alarms));
        // Row 1 is clicked. After the acknowledgement the same alarm, 2612100712, is expected at
        // row 2, because the comparator moves acknowledged alarms after unacknowledged ones.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.confirm_ack), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> status(list, 2).equals(string(R.string.ack)));
        assertEquals("2612100712", ((AlarmItem) list.getAdapter().getItem(2)).getID());
        // Only the first server entry stays "N", so the click acknowledged the second entry in the
        // server's own order.
        assertEquals("[\"N\",\"S\",\"S\"]", serverColumn("acusadas").toString());

        // Opening the screen again reloads from the server, so the acknowledged state must persist
        // there and not only in the old adapter.
        ListView reloaded = alarmList(open(R.id.nav_alarms));
        assertEquals(string(R.string.ack), status(reloaded, 2));
        assertEquals(string(R.string.not_ack), status(reloaded, 0));
    }

    @Test
    public void aPushAlertsTheUserWithANotificationAndAsksForTheAlarms() throws Exception {
        storeCredentials(USER, PASSWORD);
        Context app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Checks that the manifest routes the FCM messaging event to C2DMReceiver before the test
        // calls that service directly.
        assertEquals(C2DMReceiver.class.getName(), app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name);

        final List<Intent> alarms = listen(AlarmListFragment.ALARM_LIST);
        // The service is driven directly with a message carrying an alarma data entry. The test
        // then expects notification id 1, a 500 ms vibration and an ALARM_LIST broadcast holding
        // three alarms.
        Robolectric.setupService(C2DMReceiver.class).onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("alarma", "1").build());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(string(R.string.new_alarm), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        idleUntil(() -> !alarms.isEmpty());
        assertEquals(3, ((List<?>) alarms.get(0).getSerializableExtra("alarms")).size());
    }

    @Test
    public void unacknowledgedAlarmsComeFirstThenByIdDescendingAndOnlyNIsNotReceived() {
        // Items 3 and 7 carry N as their last flag, and the sorted result 7, 3, 9, 5 puts them
        // first, with each group ordered by ID descending.
        List<AlarmItem> alarms = new ArrayList<>(Arrays.asList(new AlarmItem("5", "0", "", "", "S", "S"),
                new AlarmItem("9", "0", "", "", "S", "S"), new AlarmItem("3", "0", "", "", "S", "N"),
                new AlarmItem("7", "0", "", "", "S", "N")));
        Collections.sort(alarms, AlarmListFragment.AlarmSortingComparator);
        assertEquals(Arrays.asList("7", "3", "9", "5"), ids(alarms));

        assertFalse(new AlarmItem("1", "0", "", "", "N", "N").isReceived());
        // Only an exact uppercase "N" means not received; lowercase "n" and an empty flag both
        // count as received.
        for (String flag : new String[] {"S", "n", ""}) {
            assertTrue(new AlarmItem("1", "0", "", "", flag, flag).isReceived());
        }
    }

    @Test
    public void withNoConnectionTheSampleAlarmsShow() throws Exception {
        storeCredentials(USER, PASSWORD);
        // No server is expected to answer at this address, so the request fails and the app's
        // sample alarms, the first with ID 1806061236, are expected instead.
        preferences().edit().putString(string(R.string.server_address_preference), "http://127.0.0.1:9").commit();
        ListAdapter adapter = alarmList(open(R.id.nav_alarms)).getAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals("1806061236", ((AlarmItem) adapter.getItem(0)).getID());
    }

    @Test
    public void anAckFailureIsReportedOnTheAlarmListAction() throws Exception {
        // With a wrong password the Digest answer is refused. The failure is expected on
        // ALARM_LIST with errorString AuthFailureError, and nothing on ALARM_ACK.
        storeCredentials(USER, "wrong");
        final List<Intent> failures = listen(AlarmListFragment.ALARM_LIST);
        List<Intent> acks = listen(AlarmListFragment.ALARM_ACK);
        WinccCommunicator.getInstance().sendRequestSetAck(RuntimeEnvironment.getApplication(), "2612110815");
        idleUntil(() -> !failures.isEmpty());
        assertEquals("AuthFailureError", failures.get(0).getStringExtra("errorString"));
        assertTrue(acks.isEmpty());
    }
}
