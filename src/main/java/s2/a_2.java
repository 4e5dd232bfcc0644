package s2;

import android.app.NotificationChannel;

import A1.b_2;

/**
 * Builds and configures the prayer-times notification channel (Android O and later).
 */
public final class a_2 {
    private a_2() {
    }

    public static NotificationChannel c(String channelId) {
        return new NotificationChannel(channelId, "مواقيت الصلاة", b_2.q());
    }

    public static void i(NotificationChannel channel) {
        channel.setDescription("تنبيهات دخول أوقات الصلاة.");
    }

    public static void p(NotificationChannel channel) {
        channel.enableVibration(true);
    }
}
