/*
 * Alerts the user when a Firebase Cloud Messaging push arrives, then asks the server for the
 * current alarms. onMessageReceived logs the sender and every data entry, then calls adviseUser,
 * which plays the default notification sound, vibrates and passes on to showNotification.
 * showNotification posts a notification that opens MainActivity. Once adviseUser returns,
 * onMessageReceived calls WinccCommunicator.sendRequestAlarms, whatever the message held.
 */
package com.valrafen.cyii.cyiiapp.Firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valrafen.cyii.cyiiapp.MainActivity;
import com.valrafen.cyii.cyiiapp.R;
import com.valrafen.cyii.cyiiapp.WinccCommunicator;

import java.util.Map;

public class C2DMReceiver extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        // A message without a sender is still handled the same way; only the log text differs.
        if (from == null){
            Log.d("C2DMReceiver", "Received a fake message ("+remoteMessage+") ");
        }
        else
            Log.d("C2DMReceiver", "Received a message from "+from+" ("+remoteMessage+") ");

        Map<String, String> data = remoteMessage.getData();

        Context context = getApplicationContext();

        for (Map.Entry<String, String> entry: remoteMessage.getData().entrySet()) {
            Log.d("C2DMReceiver",  "key, " + entry.getKey() + " value "+ entry.getValue());
        }


        // The alert depends only on the data map being non-null, so an empty map still triggers
        // sound, vibration and the notification.
        if (data != null){
            adviseUser(context);
        }
        // Called after the alert, so the alarm request goes out for every received message,
        // including ones that skipped adviseUser.
        WinccCommunicator.getInstance().sendRequestAlarms(context);
    }

    //Method for wake up the user and notify him that he has received a new alarm through the FCM service
    public static void adviseUser(Context context){
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(context, notification);
        // getRingtone can return null when no sound can be resolved, in which case only vibration
        // and the notification remain.
        if (r != null) {
            r.setStreamType(AudioManager.STREAM_NOTIFICATION);
            r.play();
        }
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null)
            // Vibrate for 500 milliseconds
            v.vibrate(500);
        showNotification(context);
    }

    //Method for showing and activation of the notification
    public static void showNotification(Context context){
        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 is shared by every call, so FLAG_CANCEL_CURRENT drops the previous
        // PendingIntent and builds a fresh one each time.
        PendingIntent pi = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Notification bar icon
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(context.getString(R.string.new_alarm))
                .setOngoing(true)
                .setAutoCancel(true)
                .setLights(Color.GREEN,1000,500)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pi);

        // Pass the Notification to the NotificationManager:

        NotificationManager mNotificationManager =  (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes each new alarm replace the previous notification instead of
        // stacking a second one.
        mNotificationManager.notify(1, builder.build());

    }
}
