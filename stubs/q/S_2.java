package q;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Small replacement for AndroidX Core's NotificationManagerCompat on the platform's
 * NotificationManager: field b is the manager, b(tag, id, notification) posts.
 */
public final class S_2 {
    public final NotificationManager b;

    public S_2(Context context) {
        b = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void b(String tag, int id, Notification notification) {
        b.notify(tag, id, notification);
    }
}
