// Stand-in for the support library's android.support.v4.app.NotificationManagerCompat, which is
// not served: only the members the app calls, handed on to androidx.core's.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationManagerCompat {
    private final androidx.core.app.NotificationManagerCompat manager;

    private NotificationManagerCompat(androidx.core.app.NotificationManagerCompat manager) {
        this.manager = manager;
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(androidx.core.app.NotificationManagerCompat.from(context));
    }

    @SuppressWarnings("MissingPermission")
    public void notify(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
