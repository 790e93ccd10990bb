/*
 * Posts one notification at a time through the system NotificationManager, under the id set with
 * the chainable setNotificationId. Posting again with the same id replaces the earlier
 * notification. On Android O and later, the single channel is created on every show before the
 * builder is bound to it.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationHelper {

    private static final String CHANNEL_ID = "messages";

    private final Context context;
    /**
     * Stays 0 unless setNotificationId is called, so notifications from an unconfigured helper
     * replace one another.
     */
    private int notificationId;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public NotificationHelper setNotificationId(int notificationId) {
        this.notificationId = notificationId;
        return this;
    }

    /** Posts (or replaces) the notification with this helper's id; a tap sends contentIntent. */
    public void show(PendingIntent contentIntent, int iconRes, String ticker, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name, so the channel carries
            // the most recent title.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Auto-cancel removes the notification once it is tapped.
        builder.setSmallIcon(iconRes)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());
        manager.notify(notificationId, builder.build());
    }
}
