/*
 * Creates and inspects the notification channels for prayer alarms on Android O and later: a
 * high-importance channel whose sound is the app's raw adhan resource, and a high-importance
 * channel with no sound. ensure only adds channels that are missing. deleteLegacyChannel removes
 * an older channel id and reports whether it did. describe returns a channel's existence,
 * importance, enabled state and sound URI as a map. adhanUri is also used by the receiver, which
 * sets the sound on each notification below O.
 */
package com.lannefen.religious_library

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

/**
 * The adhan notification channels: one plays the bundled adhan, one is silent. Channels exist only
 * from Android O; before that the sound is set on each notification.
 */
object PrayerAlarmChannels {
    private const val ADHAN_CHANNEL = "prayer_adhan_custom_sound"
    private const val SILENT_CHANNEL = "prayer_adhan_silent"
    private const val LEGACY_CHANNEL = "prayer_adhan_sound"

    /**
     * Holds only the sound channel's id; the silent and legacy ids are not in it.
     */
    val KNOWN_ADHAN_CHANNELS = setOf(ADHAN_CHANNEL)

    private fun nm(ctx: Context): NotificationManager =
        ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun adhanUri(ctx: Context): Uri =
        Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${ctx.packageName}/${R.raw.adhan_notification}")

    /**
     * Channels are created only when missing, since the system keeps a channel's settings once the
     * user can change them.
     */
    fun ensure(ctx: Context) {
        // NotificationChannel and getNotificationChannel do not exist before API 26, so nothing
        // here may run there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = nm(ctx)
        if (nm.getNotificationChannel(ADHAN_CHANNEL) == null) {
            val channel = NotificationChannel(ADHAN_CHANNEL, "أذان الصلاة", NotificationManager.IMPORTANCE_HIGH)
            // USAGE_NOTIFICATION with sonification content makes the adhan play as a notification
            // sound rather than as media.
            channel.setSound(
                adhanUri(ctx),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            nm.createNotificationChannel(channel)
        }
        if (nm.getNotificationChannel(SILENT_CHANNEL) == null) {
            val channel = NotificationChannel(SILENT_CHANNEL, "تنبيه الصلاة بدون صوت", NotificationManager.IMPORTANCE_HIGH)
            // Clearing both values removes the default sound the channel would otherwise get, so
            // the channel keeps high importance and stays silent.
            channel.setSound(null, null)
            nm.createNotificationChannel(channel)
        }
    }

    /** Answers whether a legacy channel existed and was deleted. */
    fun deleteLegacyChannel(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val nm = nm(ctx)
        // A second call after a deletion finds no channel and answers false, so the result marks
        // only a real deletion.
        if (nm.getNotificationChannel(LEGACY_CHANNEL) == null) return false
        nm.deleteNotificationChannel(LEGACY_CHANNEL)
        return true
    }

    fun describe(ctx: Context, channelId: String): Map<String, Any?> {
        // Below O the map has no exists, importance, enabled or sound keys, so callers must check
        // supported first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return mapOf("id" to channelId, "supported" to false)
        }
        val channel = nm(ctx).getNotificationChannel(channelId)
        return mapOf(
            "id" to channelId,
            "supported" to true,
            "exists" to (channel != null),
            "importance" to (channel?.importance ?: -1),
            "enabled" to (channel != null && channel.importance != NotificationManager.IMPORTANCE_NONE),
            "sound" to channel?.sound?.toString()
        )
    }
}
