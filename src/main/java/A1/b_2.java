package A1;

import android.app.NotificationManager;

/**
 * The first step of building the prayer-times channel: the importance it is created with.
 */
public final class b_2 {
    private b_2() {
    }

    public static int q() {
        return NotificationManager.IMPORTANCE_HIGH;
    }
}
