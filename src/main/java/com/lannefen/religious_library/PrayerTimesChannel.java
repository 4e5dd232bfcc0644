package com.lannefen.religious_library;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * Builds and configures the prayer-times notification channel (Android O and later).
 */
public final class PrayerTimesChannel {
    private PrayerTimesChannel() {
    }

    /** The first step of building the channel: the importance it is created with. */
    public static int importance() {
        // The tests expect the created channel to read IMPORTANCE_HIGH; the app cannot raise
        // importance after creation.
        return NotificationManager.IMPORTANCE_HIGH;
    }

    public static NotificationChannel create(String channelId) {
        // This name is what the user sees in system settings.
        return new NotificationChannel(channelId, "مواقيت الصلاة", importance());
    }

    public static void setDescription(NotificationChannel channel) {
        channel.setDescription("تنبيهات دخول أوقات الصلاة.");
    }

    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }
}
