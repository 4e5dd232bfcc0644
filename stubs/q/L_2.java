package q;

import android.app.NotificationManager;
import android.os.Build;

/**
 * Small replacement for AndroidX Core's check of whether the app's notifications are enabled.
 */
public final class L_2 {
    private L_2() {
    }

    /** Before Android N the platform has no such switch to read, so notifications count as enabled. */
    public static boolean a(NotificationManager manager) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || manager.areNotificationsEnabled();
    }
}
