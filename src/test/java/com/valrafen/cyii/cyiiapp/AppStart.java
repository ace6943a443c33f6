/*
 * Drives the app from the -Dsteps system property and prints what each screen shows, keeping its
 * own stack of activity controllers. start builds MainActivity. Then, for each
 * whitespace-separated step, perform acts on the top activity, and show runs the main looper,
 * pushes activities that were started, pops ones that are finishing and prints the view tree. show
 * also prints a newly showing dialog and any new notifications. shownDialog and shownNotifications
 * keep each of these from being printed twice.
 */
package com.valrafen.cyii.cyiiapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.google.firebase.messaging.RemoteMessage;
import com.valrafen.cyii.cyiiapp.Firebase.C2DMReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.noties.filldrawable.FillDrawable;
import ru.noties.filldrawable.FillImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's start in its host here: starts the WinCC stand-in, points the app at it, launches
 * MainActivity and prints the texts each screen shows. -Dsteps takes what a person would do, in
 * order: login:EMAIL:PASSWORD, a drawer item (nav_water, nav_alarms, nav_logout...), tap:VIEW_ID,
 * row:N (a list row), ok (the dialog's positive button), push (an FCM message), back.
 * Run: mvn -q test -Dtest=AppStart -Dsteps="..."
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends WinccTestSupport {

    /**
     * The bottom element is the MainActivity built in start, and the last element is the activity
     * the steps act on.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Holds the Notification objects already printed, so show prints each one only once across all
     * steps.
     */
    private final Set<Notification> shownNotifications = new HashSet<>();
    private AlertDialog shownDialog;

    @Test
    public void start() throws Exception {
        stack.add(Robolectric.buildActivity(MainActivity.class).setup());
        show("start");
        // Steps are split on runs of whitespace after trimming; with no property set, the single
        // empty string is skipped.
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (!step.isEmpty()) {
                perform(step);
                show(step);
            }
        }
    }

    private void perform(String step) {
        // Time passes between two steps: earlier messages and animations run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity top = stack.get(stack.size() - 1).get();
        // The -1 limit keeps trailing empty parts, so "login:x:" yields an empty password rather
        // than a missing array element.
        String[] parts = step.split(":", -1);
        Context app = RuntimeEnvironment.getApplication();
        if (parts[0].equals("login")) {
            ((TextView) top.findViewById(R.id.email)).setText(parts[1]);
            ((TextView) top.findViewById(R.id.password)).setText(parts[2]);
            top.findViewById(R.id.email_sign_in_button).performClick();
        } else if (parts[0].startsWith("nav_")) {
            ((MainActivity) stack.get(0).get()).navigationView.getMenu()
                    .performIdentifierAction(app.getResources().getIdentifier(parts[0], "id", app.getPackageName()), 0);
        } else if (parts[0].equals("tap")) {
            top.findViewById(app.getResources().getIdentifier(parts[1], "id", app.getPackageName())).performClick();
        } else if (parts[0].equals("row")) {
            ListView list = (ListView) top.findViewById(android.R.id.list);
            int row = Integer.parseInt(parts[1]);
            // The row's view is created from the adapter and passed with the row number as both
            // position and id.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        } else if (parts[0].equals("ok")) {
            // Acts on the most recent alert dialog Robolectric recorded.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else if (parts[0].equals("push")) {
            Robolectric.setupService(C2DMReceiver.class)
                    .onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("alarma", "nueva").build());
        } else if (parts[0].equals("back")) {
            top.onBackPressed();
        }
    }

    /** Lets the app and the stand-in answer, follows started and finished activities, prints the screen. */
    private void show(String step) throws Exception {
        // Runs for about 1.5 s of wall time, advancing the looper 20 ms at a time and sleeping 20
        // ms so that other threads can deliver their replies.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Each pass handles at most one start or one finish. A started activity pauses and
            // stops the current top and is built with its own start intent.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                stack.get(stack.size() - 1).pause().stop();
                Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                stack.add(Robolectric.buildActivity(type, started).setup());
            } else if (stack.size() > 1 && stack.get(stack.size() - 1).get().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                stack.get(stack.size() - 1).restart().resume();
            }
            Thread.sleep(20);
        }
        Activity top = stack.get(stack.size() - 1).get();
        System.out.println("== after " + step + ": " + top.getClass().getSimpleName() + " \"" + top.getTitle() + "\"");
        print(top.getWindow().getDecorView(), "  ");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog is printed only while it is showing and only if it differs from the last one
        // printed.
        if (dialog != null && dialog.isShowing() && dialog != shownDialog) {
            System.out.println("  [dialog] " + shadowOf(dialog).getMessage());
            shownDialog = dialog;
        }
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (shownNotifications.add(notification)) {
                System.out.println("  [notification] " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            }
        }
    }

    private void print(View view, String indent) {
        // Views that are not visible are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String line = text.getText().toString();
            if (text.getError() != null) {
                line += "  [error: " + text.getError() + "]";
            }
            if (!line.isEmpty()) {
                System.out.println(indent + line);
            }
        } else if (view instanceof FillImageView) {
            // Fill drops print their fill percentage instead of text.
            System.out.println(indent + "[drop filled to " + ((FillDrawable) ((FillImageView) view).getFillDrawable()).getFillPercent() + "]");
        } else if (view instanceof BarChart) {
            XAxis days = ((BarChart) view).getXAxis();
            for (BarDataSet set : ((BarChart) view).getData().getDataSets()) {
                System.out.print(indent + "[chart " + set.getEntries().size() + " bars:");
                for (BarEntry entry : set.getEntries()) {
                    // Each bar prints its x value through the axis formatter, so the day label
                    // appears as the chart shows it, followed by its y value.
                    System.out.print(" " + days.getValueFormatter().getFormattedValue(entry.getX(), days) + " " + entry.getY());
                }
                System.out.println("]");
            }
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                // Rows are built from the adapter rather than taken from the ListView's children,
                // so every item prints, including those not laid out on screen.
                print(list.getAdapter().getView(i, null, list), indent + "| ");
            }
        } else if (view instanceof ViewGroup) {
            // Checked after ListView, which is itself a ViewGroup, so lists take the adapter path
            // above.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
