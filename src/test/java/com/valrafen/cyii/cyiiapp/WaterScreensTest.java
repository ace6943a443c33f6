package com.valrafen.cyii.cyiiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarEntry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import ru.noties.filldrawable.FillDrawable;
import ru.noties.filldrawable.FillImageView;
import wincc.WinccServer;

@RunWith(RobolectricTestRunner.class)
public class WaterScreensTest extends WinccTestSupport {

    /**
     * Gives null rather than throwing when the id is not in the current layout, so an idleUntil
     * condition can poll a view, such as the snackbar text, before it exists.
     */
    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /**
     * Takes alternating view ids and expected texts, so the array must have even length; each pair
     * clicks the marker and compares the message of the latest alert dialog Robolectric recorded.
     */
    private static void assertMarkers(MainActivity activity, Object... markerAndMessage) {
        for (int i = 0; i < markerAndMessage.length; i += 2) {
            // The ids arrive boxed through the Object varargs, and the cast unboxes them for
            // findViewById.
            activity.findViewById((Integer) markerAndMessage[i]).performClick();
            assertEquals(markerAndMessage[i + 1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    private static void assertSnackbar(final MainActivity activity, final String message) throws Exception {
        // Waits up to idleUntil's ten seconds for the support library's snackbar text view to hold
        // exactly this message.
        idleUntil(() -> message.equals(text(activity, android.support.design.R.id.snackbar_text)));
    }

    @Test
    public void deliveredShowsTheValueWithItsDate() throws Exception {
        storeCredentials(USER, PASSWORD);
        final MainActivity activity = open(R.id.nav_water);
        // On the delivered screen the number is read from the view with id
        // accumulatedPercentageWater.
        idleUntil(() -> "48213".equals(text(activity, R.id.accumulatedPercentageWater)));
        // Checked without waiting again, so the date must be set no later than the value.
        assertEquals("13:01 11/06/2018", text(activity, R.id.water_delivered_date));
    }

    @Test
    public void accumulatedShowsPercentAndTotalAndFillsTheDrop() throws Exception {
        storeCredentials(USER, PASSWORD);
        final MainActivity activity = open(R.id.nav_accumulated);
        idleUntil(() -> "73.5 %".equals(text(activity, R.id.accumulatedPercentageWater)));
        assertEquals("412650 m3", text(activity, R.id.accumulatedCubicWater));
        // Three more seconds of main-looper time pass before the fill is read, so the drop is not
        // expected to be full at the moment the text appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        FillImageView drop = (FillImageView) activity.findViewById(R.id.fillDrop);
        // The text shows 73.5 % while the drop is expected at 0.73 within 0.0001, so a fill of
        // 0.735 would fail this check.
        assertEquals(0.73f, ((FillDrawable) drop.getFillDrawable()).getFillPercent(), 0.0001f);
    }

    @Test
    public void eachPurifiedMarkerShowsItsEdar() throws Exception {
        storeCredentials(USER, PASSWORD);
        MainActivity activity = open(R.id.nav_purified);
        // waterLoaded clicks the Arrecife marker on each poll, so the map's data is in before
        // every marker is checked.
        idleUntil(() -> waterLoaded(activity));
        // Each message is the plant name, a comma and its value in m³/día; the Teguise marker's id
        // is arrecife_teguise.
        assertMarkers(activity, R.id.arrecife_button, "Arrecife, 9120 m³/día", R.id.tias_button, "Tías, 2310 m³/día",
                R.id.haria_button, "Haría, 415 m³/día", R.id.playa_button, "Playa Blanca, 3870 m³/día",
                R.id.orzola_button, "Órzola, 96 m³/día", R.id.arrecife_teguise, "Teguise, 1780 m³/día",
                R.id.famara_button, "Famara, 240 m³/día", R.id.santa_button, "Santa, 1130 m³/día");
    }

    @Test
    public void eachReusedMarkerShowsItsEdar() throws Exception {
        storeCredentials(USER, PASSWORD);
        MainActivity activity = open(R.id.nav_reused);
        idleUntil(() -> waterLoaded(activity));
        // The reused map is checked on five markers, a subset of the eight ids used on the
        // purified screen.
        assertMarkers(activity, R.id.arrecife_button, "Arrecife, 4210 m³/día", R.id.tias_button, "Tías, 1650 m³/día",
                R.id.arrecife_teguise, "Teguise, 980 m³/día", R.id.playa_button, "Playa Blanca, 2240 m³/día",
                R.id.santa_button, "Santa, 610 m³/día");
    }

    @Test
    public void ratioGraphsLoadTheWeeklyValuesAndTheButtonsSwitchCharts() throws Exception {
        storeCredentials(USER, PASSWORD);
        MainActivity activity = open(R.id.nav_ratios);
        final BarChart consumed = (BarChart) activity.findViewById(R.id.chart_consumed_citizen);
        // Polls until the first bar of the consumed-per-citizen chart carries the first weekly
        // value, 231.5.
        idleUntil(() -> consumed.getData().getDataSets().get(0).getEntries().get(0).getY() == 231.5f);
        List<BarEntry> bars = consumed.getData().getDataSets().get(0).getEntries();
        float[] weekly = {231.5f, 198f, 244f, 212f, 187f, 265f, 239f};
        assertEquals(weekly.length, bars.size());
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday, so week_days must begin with Sunday for the
        // index DAY_OF_WEEK - 1 to match.
        String[] days = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.week_days);
        XAxis axis = consumed.getXAxis();
        Calendar day = Calendar.getInstance();
        // Starting seven days back and stepping one day per bar, a run on a Monday expects the
        // first bar labelled Monday and the seventh Sunday.
        day.add(Calendar.DAY_OF_MONTH, -weekly.length);
        for (int i = 0; i < weekly.length; i++) {
            assertEquals(weekly[i], bars.get(i).getY(), 0f);
            // The bars run day by day up to yesterday.
            assertEquals(days[day.get(Calendar.DAY_OF_WEEK) - 1], axis.getValueFormatter().getFormattedValue(bars.get(i).getX(), axis));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        int[] buttons = {R.id.button, R.id.button2, R.id.button3};
        int[] charts = {R.id.chart_consumed_citizen, R.id.chart_purified_consumed, R.id.chart_regenerated_purified};
        // Pressing 2, then 1, then 0 makes each press switch away from the chart the previous
        // press showed.
        for (int pressed : new int[] {2, 1, 0}) {
            activity.findViewById(buttons[pressed]).performClick();
            for (int chart = 0; chart < charts.length; chart++) {
                // After each press exactly the pressed button's chart is VISIBLE and the other two
                // are GONE, not INVISIBLE.
                assertEquals(chart == pressed ? View.VISIBLE : View.GONE, activity.findViewById(charts[chart]).getVisibility());
            }
        }
    }

    @Test
    public void leavingTheWaterScreensStopsTheirRequestThreads() throws Exception {
        storeCredentials(USER, PASSWORD);
        // The count is taken before the activity exists, so the final wait tolerates threads
        // already running and asks only that those started here go away.
        final long before = requestThreads();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        idleUntil(() -> "48213".equals(text(activity, R.id.accumulatedPercentageWater)));
        // Switching to the purified screen once the delivered one has loaded puts two water
        // screens through the activity before it is torn down.
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_purified, 0);
        idleUntil(() -> waterLoaded(activity));
        // Runs the pause, stop and destroy callbacks in order.
        controller.pause().stop().destroy();
        idleUntil(() -> requestThreads() <= before);
    }

    @Test
    public void anUnreachableServerShowsTheTimeoutTextAndMarkersHaveNoData() throws Exception {
        storeCredentials(USER, PASSWORD);
        // Port 9 on loopback is expected to have no listener; this overrides the address the
        // @Before method stored.
        preferences().edit().putString(string(R.string.server_address_preference), "http://127.0.0.1:9").commit();
        MainActivity activity = open(R.id.nav_purified);
        assertSnackbar(activity, string(R.string.error_network_timeout));
        // With no data the Órzola marker answers with dialog_marker_error, the same text
        // waterLoaded treats as not loaded.
        assertMarkers(activity, R.id.orzola_button, string(R.string.dialog_marker_error));
    }

    @Test
    public void wrongCredentialsShowTheInvalidUserTextOnEveryScreen() throws Exception {
        storeCredentials(USER, "wrong");
        int[] screens = {R.id.nav_water, R.id.nav_accumulated, R.id.nav_purified, R.id.nav_reused, R.id.nav_ratios};
        for (int screen : screens) {
            // A fresh activity is built for each screen, and the snackbar is looked up on that
            // one.
            assertSnackbar(open(screen), string(R.string.error_user_password_invalid));
        }
    }

    @Test
    public void aReplyMissingAKeyFailsWithNoList() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/wincc/wincc-data.json").toPath()), StandardCharsets.UTF_8));
        // Only the valores key under datos.depurada is removed; the rest of the file is served
        // unchanged.
        data.getJSONObject("datos").getJSONObject("depurada").remove("valores");
        File file = File.createTempFile("wincc", ".json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // A second server on its own free port; the one from WinccTestSupport keeps running, but
        // the preference is pointed away from it.
        WinccServer partial = new WinccServer(0, file);
        try {
            storeCredentials(USER, PASSWORD);
            preferences().edit().putString(string(R.string.server_address_preference), partial.getAddress()).commit();
            // The receiver is registered before the request is sent, so the reply's broadcast
            // cannot arrive unheard.
            final List<Intent> replies = listen("com.valrafen.cyiiapp.waterpurified");
            // Calls the communicator directly with no screen open, so the broadcast is the only
            // output checked.
            WinccCommunicator.getInstance().sendRequestWaterPurified(RuntimeEnvironment.getApplication());
            idleUntil(() -> !replies.isEmpty());
            // getIntExtra gives 0 when the extra is absent, so a broadcast without errorCode fails
            // this check as well.
            assertEquals(1, replies.get(0).getIntExtra("errorCode", 0));
            assertFalse(replies.get(0).hasExtra("waterPurified"));
        } finally {
            partial.stop();
            file.delete();
        }
    }

    /** Volley's dispatcher threads that are still alive. */
    private static long requestThreads() {
        // Matches threads by class, so it counts the dispatchers of every Volley queue in this
        // JVM, not only the app's.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof CacheDispatcher || thread instanceof NetworkDispatcher).count();
    }

    /** The map screens have their data once a marker stops answering with the no-data message. */
    private static boolean waterLoaded(MainActivity activity) {
        // Each call clicks Arrecife and so opens a new dialog; any message other than
        // dialog_marker_error counts as loaded.
        activity.findViewById(R.id.arrecife_button).performClick();
        return !shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(string(R.string.dialog_marker_error));
    }
}
