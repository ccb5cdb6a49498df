/*
 * Turns an incoming push message into a system notification that opens the app at a given link. A
 * message is shown only when it carries both a notification part and a "url" data value; any other
 * message is ignored. Tapping the notification starts LauncherActivity with that url as an extra.
 */
package net.lanretra.animemaker.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.lanretra.animemaker.R;
import net.lanretra.animemaker.activity.launcher.LauncherActivity;

public class AnimeMakerFirebaseMessagingService extends FirebaseMessagingService {
    private static String TAG = "fbs";
    private static final String CHANNEL_ID = "push";

    public AnimeMakerFirebaseMessagingService() {
        super();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Data-only messages stop here, and so do messages without a url, since the tap would have
        // nowhere to go.
        if (notification == null) {
            return;
        }
        String url = remoteMessage.getData().get("url");
        if (url == null) {
            return;
        }

        String title = notification.getTitle();
        String body = notification.getBody();

        // Android 8 and later show a notification only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.notifications), NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel that already exists does not add a second one, so doing it for
            // each message is harmless.
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        builder.setSmallIcon(R.drawable.pencil);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setDefaults(
                Notification.DEFAULT_VIBRATE |
                        Notification.DEFAULT_SOUND |
                        Notification.DEFAULT_LIGHTS);
        builder.setAutoCancel(true);

        // The launcher opens the store and passes "url" on to RootActivity, which opens the link on
        // its Home tab.
        Intent resultIntent = new Intent(this, LauncherActivity.class);
        resultIntent.putExtra("url", url);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each new message reuse the same
        // PendingIntent, carrying the newest url. FLAG_IMMUTABLE is required for PendingIntents on
        // Android 12 and later.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(resultPendingIntent);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
        // The fixed id 1 makes each message replace the notification shown before it.
        notificationManagerCompat.notify(1, builder.build());
    }
}
