/*
 * Listens for system broadcasts and, for a fixed set of boot, clock, time zone, date and
 * app-update actions, passes the received context to PrayerAlarmScheduler.rescheduleFromStore. Any
 * other action, or a missing one, is ignored.
 */
package com.lannefen.religious_library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

/**
 * Reschedules adhan alarms after boot / time / time zone / date / package changes.
 */
public final class PrayerAlarmRescheduleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String action = intent.getAction();
        // A broadcast without an action is dropped before the switch, because switching on a null
        // String would throw a NullPointerException.
        if (action == null) return;
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_TIMEZONE_CHANGED:
            case Intent.ACTION_DATE_CHANGED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
            // QUICKBOOT_POWERON is written as a plain string because Intent has no constant for
            // it; it is handled the same as a normal boot.
            case "android.intent.action.QUICKBOOT_POWERON":
                PrayerAlarmScheduler.INSTANCE.rescheduleFromStore(context);
                break;
            default:
                break;
        }
    }
}
