/*
 * Handles the scheduler's alarm broadcast. It reads the alarm's extras, makes sure the channels
 * exist, posts the notification, writes timing figures to preferences, and then drops the store
 * entry. The request code links all of these: it is the notification id, the request code of the
 * tap PendingIntent, and the key removed from PrayerAlarmStore. The clock is read once before
 * notifying and once after, so the posting delay includes the time spent building and posting the
 * notification.
 */
package com.lannefen.religious_library

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Posts the prayer notification when an alarm set by PrayerAlarmScheduler fires, records the
 * figures that the scheduler channel's diagnostics read, and drops the alarm from the store.
 */
class PrayerAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != PrayerAlarmScheduler.ACTION_PRAYER_ALARM) return
        val triggeredAt = System.currentTimeMillis()
        // A missing request code becomes 0, which then serves as the notification id and the store
        // key.
        val requestCode = intent.getIntExtra(PrayerAlarmScheduler.EXTRA_REQUEST_CODE, 0)
        // With no expected time the default is the trigger time, so the receiver delay comes out
        // as 0.
        val expectedAt = intent.getLongExtra(PrayerAlarmScheduler.EXTRA_EXPECTED_AT, triggeredAt)
        val adhanSound = intent.getBooleanExtra(PrayerAlarmScheduler.EXTRA_ADHAN_SOUND, false)
        // The fallback is the same id as PrayerAlarmChannels' sound channel, so an intent without
        // a channel extra posts with the adhan sound.
        val channelId = intent.getStringExtra(PrayerAlarmScheduler.EXTRA_CHANNEL_ID)
            ?: "prayer_adhan_custom_sound"

        // Runs before posting because on O and later a notification sent to a channel that does
        // not exist is not shown.
        PrayerAlarmChannels.ensure(context)

        // getIdentifier returns 0 when no drawable has this name, and then the app's own icon is
        // used instead.
        val iconId = context.resources.getIdentifier("ic_stat_tahseen", "drawable", context.packageName)
        val builder = NotificationCompat.Builder(context, channelId)
        builder.setSmallIcon(if (iconId != 0) iconId else context.applicationInfo.icon)
        builder.setContentTitle(intent.getStringExtra(PrayerAlarmScheduler.EXTRA_TITLE))
        builder.setContentText(intent.getStringExtra(PrayerAlarmScheduler.EXTRA_BODY))
        // High priority, auto-cancel on tap; the tap opens the app.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setAutoCancel(true)
        // Each request code gives a separate PendingIntent, so taps on different prayer
        // notifications do not share one intent. FLAG_IMMUTABLE is required from Android S onward.
        builder.setContentIntent(PendingIntent.getActivity(
            context,
            requestCode,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        ))
        // From O onward the sound comes from the channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && adhanSound) {
            builder.setSound(PrayerAlarmChannels.adhanUri(context))
        }

        // A failed post is logged and stored as last_posted_ok false instead of throwing out of
        // onReceive. The figures are still written.
        val posted = try {
            NotificationManagerCompat.from(context).notify(null, requestCode, builder.build())
            true
        } catch (e: Exception) {
            Log.e("PrayerAlarm", "notify failed requestCode=$requestCode", e)
            false
        }
        val postedAt = System.currentTimeMillis()

        // Example: expected at 10:00:00.000, triggered at 10:00:02.500 and posted at 10:00:02.540
        // gives a receiver delay of 2500 ms and a posting delay of 2540 ms. apply() writes in the
        // background.
        context.getSharedPreferences("prayer_alarm_store", Context.MODE_PRIVATE).edit()
            .putLong("last_receiver_trigger", triggeredAt)
            .putLong("last_expected_at", expectedAt)
            .putLong("last_receiver_delay", triggeredAt - expectedAt)
            .putLong("last_posted_at", postedAt)
            .putLong("last_posting_delay", postedAt - expectedAt)
            .putBoolean("last_posted_ok", posted)
            .putBoolean("last_receiver_sound", adhanSound)
            .putString("last_receiver_channel", channelId)
            .apply()

        // The entry is removed even when posting failed, so the store never holds a fired alarm
        // for a later reschedule.
        PrayerAlarmStore.remove(context, requestCode)
    }
}
