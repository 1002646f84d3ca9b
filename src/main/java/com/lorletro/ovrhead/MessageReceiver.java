/*
 * Handles each incoming Firebase message. It first sends an app-local "newnotification" broadcast
 * so listening components learn of every arrival. It then logs the sender, the notification body
 * when one is present, and the data payload when it is non-empty. Message content is only logged;
 * nothing is shown to the user on this path.
 */
package com.lorletro.ovrhead;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class MessageReceiver extends FirebaseMessagingService{
    private static final int NOTIFICATION_ID = 6578;
    private static final int REQUEST_CODE = 1;
    @Override
    public void onMessageReceived(RemoteMessage message){
        super.onMessageReceived(message);
        Log.e("PUSHNOT", "From: " + message.getFrom());
        // Sent for every message, before any content check, so listeners are told even when there
        // is no payload.
        Intent localIntent = new Intent("newnotification");
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        if (message == null)
            return;

        if (message.getNotification() != null) {
            Log.e("PUSHNOT", "Notification Body: "
                    + message.getNotification().getBody());
        }

        // getData returns a map, and an empty map means there is no data payload to log.
        if (message.getData().size() > 0) {
            Log.e("PUSHNOT", "Data Payload: " + message.getData().toString());

            try {
                JSONObject json = new JSONObject(message.getData().toString());
            } catch (Exception e) {
                Log.e("PUSHNOT", "Exception: " + e.getMessage());
            }
        }
    }

    private void showNotifications(String title, String message) {
        Intent i = new Intent(this, ApplicationRouter.class);

        PendingIntent pi = PendingIntent.getActivity(this, REQUEST_CODE,
                i, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification noti = new NotificationCompat.Builder(this)
                .setContentText(message)
                .setContentTitle(title)
                .setContentIntent(pi)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .build();

        NotificationManager mgr = (NotificationManager) this
                .getSystemService(this.NOTIFICATION_SERVICE);
        mgr.notify(NOTIFICATION_ID, noti);

    }
}
