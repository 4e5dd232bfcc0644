/*
 * Tests the prayer_alarm_scheduler channel end to end. Entries sent with replacePrayerSchedule
 * become AlarmManager alarms and PrayerAlarmStore records. Firing an alarm runs
 * PrayerAlarmReceiver. System broadcasts rebuild alarms from the store. entry builds the map shape
 * the channel takes, and replace sends a whole list and returns the reply map. Exact alarms start
 * out denied under the shadow, so alarms are inexactFallback until setCanScheduleExactAlarms(true)
 * is called.
 */
package com.lannefen.religious_library

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PrayerAlarmSchedulerTest {
    private val dart = DartSide()
    private val context get() = dart.activity
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * Captured once per test; every entry time is an offset from it, so trigger times can be
     * compared exactly.
     */
    private val now = System.currentTimeMillis()

    /**
     * extra is added last, so its keys override the base ones.
     */
    private fun entry(id: String, requestCode: Int, epochMillis: Long, extra: Map<String, Any?> = emptyMap()) =
        mapOf(
            "id" to id,
            "requestCode" to requestCode,
            "prayerKey" to id,
            "epochMillis" to epochMillis,
            "cityName" to "Makkah",
            "title" to "title $id",
            "body" to "body $id"
        ) + extra

    private fun replace(vararg entries: Map<String, Any?>) =
        dart.call("prayer_alarm_scheduler", "replacePrayerSchedule", mapOf("entries" to entries.toList())).map

    /**
     * fireAlarm sends the alarm's PendingIntent, and idling the main looper delivers the broadcast
     * to the receiver.
     */
    private fun fire(alarm: ShadowAlarmManager.ScheduledAlarm) {
        alarms.fireAlarm(alarm)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun replacePrayerScheduleSetsOneAlarmPerFutureEntry() {
        // The entries are out of order and isha is 60 s in the past. requested counts all 3, while
        // scheduled and pending count only the two future entries.
        val reply = replace(
            entry("dhuhr", 2, now + 7_200_000),
            entry("fajr", 1, now + 3_600_000),
            entry("isha", 3, now - 60_000)
        )
        assertEquals(3, reply["requested"])
        assertEquals(2, reply["scheduled"])
        assertEquals(2, reply["pending"])
        assertEquals(setOf(now + 3_600_000, now + 7_200_000), alarms.scheduledAlarms.map { it.triggerAtMs }.toSet())
        assertEquals(
            listOf(1 to "inexactFallback", 2 to "inexactFallback"),
            PrayerAlarmStore.futureAlarms(context).map { it.requestCode to it.scheduleMode }
        )

        // With exact alarms allowed, replacing again sets them exactly on the same pending intents.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The new list holds only fajr, so dhuhr's alarm disappears and fajr's alarm is set again
        // without a duplicate.
        replace(entry("fajr", 1, now + 3_600_000))
        assertEquals(listOf(now + 3_600_000), alarms.scheduledAlarms.map { it.triggerAtMs })
        assertEquals("exactAllowWhileIdle", PrayerAlarmStore.getAll(context).single().scheduleMode)
    }

    @Test
    fun replacePrayerScheduleChoosesChannelsBySound() {
        replace(
            entry("shuruq", 4, now + 1_800_000, mapOf("isSunriseNotification" to true)),
            entry("fajr", 1, now + 3_600_000, mapOf("channelId" to "unknown")),
            entry("sunrise", 2, now + 4_600_000, mapOf("adhanSound" to true)),
            entry("dhuhr", 3, now + 7_200_000, mapOf("adhanSound" to false))
        )
        // Sorted by time: shuruq is sunrise by flag, so silent. fajr has the unknown channelId
        // ignored and no adhanSound, so it gets the sound channel. sunrise is sunrise by key, so
        // silent even with adhanSound true. dhuhr has adhanSound false, so silent. fajr sets the
        // default to true because it has no adhanSound key.
        assertEquals(
            listOf("prayer_adhan_silent", "prayer_adhan_custom_sound", "prayer_adhan_silent", "prayer_adhan_silent"),
            PrayerAlarmStore.futureAlarms(context).map { it.channelId }
        )
        // The first entry that is not a sunrise reminder, by key or flag, sets the sound default.
        assertTrue(PrayerAlarmStore.soundDefault(context))
    }

    @Test
    fun scheduleReadsBack() {
        replace(entry("dhuhr", 2, now + 7_200_000), entry("fajr", 1, now + 3_600_000))
        // Entries come back in time order, fajr before dhuhr.
        val entries = dart.call("prayer_alarm_scheduler", "getScheduledEntries").value as List<*>
        assertEquals(listOf("fajr", "dhuhr"), entries.map { (it as Map<*, *>)["id"] })

        val diagnostics = dart.call("prayer_alarm_scheduler", "diagnostics").map
        assertEquals(2, diagnostics["alarmCount"])
        assertEquals(true, diagnostics["enabled"])
        assertEquals("inexactFallback", diagnostics["alarmMethod"])
        assertEquals(2, diagnostics["inexactScheduled"])
        // The status reads denied and then granted after the shadow allows exact alarms.
        assertEquals("denied", dart.call("prayer_alarm_scheduler", "exactAlarmStatus").map["status"])
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val status = dart.call("prayer_alarm_scheduler", "exactAlarmStatus").map
        assertEquals("granted", status["status"])
        assertEquals(true, status["manifestPermission"])

        // Scheduling has already created the adhan channel. The legacy channel was never created.
        val channels = dart.call("prayer_alarm_scheduler", "channelDiagnostics").map
        assertEquals(true, (channels["adhanChannel"] as Map<*, *>)["exists"])
        assertEquals(false, (channels["legacyChannel"] as Map<*, *>)["exists"])
    }

    @Test
    fun cancelPrayerScheduleCancelsEveryAlarm() {
        replace(entry("fajr", 1, now + 3_600_000), entry("dhuhr", 2, now + 7_200_000))
        // Cancelling also clears the store's enabled flag, which stops later system broadcasts
        // from rescheduling.
        assertEquals(true, dart.call("prayer_alarm_scheduler", "cancelPrayerSchedule").value)
        assertEquals(0, alarms.scheduledAlarms.size)
        assertEquals(emptyList<Any>(), dart.call("prayer_alarm_scheduler", "getScheduledEntries").value)
        assertEquals(false, PrayerAlarmStore.isEnabled(context))
    }

    @Test
    fun firedAlarmPostsItsNotificationAndShowsInDiagnostics() {
        replace(
            entry("fajr", 1, now + 3_600_000, mapOf("adhanSound" to false)),
            entry("dhuhr", 2, now + 7_200_000)
        )
        // Only fajr fires; dhuhr stays scheduled.
        fire(alarms.scheduledAlarms.single { it.triggerAtMs == now + 3_600_000 })

        // The notification id is request code 1. adhanSound false picks the silent channel, and
        // the receiver removes entry 1, leaving 2.
        val posted = notifications.getNotification(1)
        assertEquals("prayer_adhan_silent", posted.channelId)
        assertEquals("title fajr", shadowOf(posted).contentTitle)
        assertEquals(R.drawable.ic_stat_tahseen, posted.smallIcon.resId)
        assertEquals(listOf(2), PrayerAlarmStore.getAll(context).map { it.requestCode })

        val diagnostics = dart.call("prayer_alarm_scheduler", "diagnostics").map
        // These values are the figures the receiver wrote to preferences.
        assertEquals(now + 3_600_000, diagnostics["expectedAtUtcMillis"])
        assertEquals(true, diagnostics["notificationPosted"])
        assertEquals("prayer_adhan_silent", diagnostics["receiverChannel"])
        assertEquals(false, diagnostics["receiverAdhanSoundEnabled"])
        val trigger = diagnostics["lastReceiverTrigger"] as Long
        // The alarm fires when the test runs, about an hour before its expected time, so the delay
        // here is negative, near -3,600,000.
        assertEquals(trigger - (now + 3_600_000), diagnostics["receiverDelayMillis"])
    }

    @Test
    fun rescheduleBroadcastsRebuildAlarmsFromTheStore() {
        // Writes the store directly without the channel, so the enabled flag stays unset. Code 3
        // is in the past.
        val stored = listOf(1 to now + 3_600_000, 2 to now + 7_200_000, 3 to now - 60_000).map { (code, at) ->
            PrayerAlarmStore.Alarm("a$code", code, "fajr", at, "", "", "", "t", "b", "", "")
        }
        PrayerAlarmStore.replaceAll(context, stored)

        // The store is not enabled, so the boot broadcast sets no alarm and leaves all 3 entries
        // in place.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        assertEquals(0, alarms.scheduledAlarms.size)
        assertEquals(3, PrayerAlarmStore.getAll(context).size)

        PrayerAlarmStore.setEnabled(context, true)
        for (action in listOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON"
        )) {
            // Cancelling first makes each action show on its own that it reschedules; otherwise
            // alarms from the previous action would still count.
            PrayerAlarmStore.getAll(context).forEach { PrayerAlarmScheduler.cancelOne(context, it) }
            context.sendBroadcast(Intent(action))
            ShadowLooper.idleMainLooper()
            // Only the two future entries get alarms.
            assertEquals(action, 2, alarms.scheduledAlarms.size)
        }
        // The past alarm is dropped from the store.
        assertEquals(listOf(1, 2), PrayerAlarmStore.getAll(context).map { it.requestCode })
    }

    @Test
    fun scheduleTestSetsOneAlarmThroughTheRealPath() {
        // The 30 s delay should land the trigger 30,000 to 31,000 ms after now. The extra 1000 ms
        // allows for time passing during the test.
        val reply = dart.call("prayer_alarm_scheduler", "scheduleTest", mapOf("delaySeconds" to 30)).map
        assertEquals(true, reply["scheduled"])
        assertEquals("inexactFallback", reply["alarmMethod"])
        assertEquals("prayer_adhan_custom_sound", reply["selectedChannel"])
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(reply["epochMillis"], alarm.triggerAtMs)
        assertTrue(alarm.triggerAtMs - now in 30_000..31_000)

        fire(alarm)
        // The scheduled test alarm posts with id 950098.
        assertEquals("prayer_adhan_custom_sound", notifications.getNotification(950098).channelId)
    }

    @Test
    fun adhanChannelsMigrateAndTestNotificationPosts() {
        val nm = context.getSystemService(NotificationManager::class.java)!!
        // The legacy channel is created by hand so that the migration has something to delete.
        nm.createNotificationChannel(
            android.app.NotificationChannel("prayer_adhan_sound", "legacy", NotificationManager.IMPORTANCE_HIGH)
        )
        val migrated = dart.call("prayer_alarm_scheduler", "migrateAdhanChannel").map
        assertEquals(true, migrated["legacyDeleted"])
        val adhan = migrated["channel"] as Map<*, *>
        assertEquals(true, adhan["exists"])
        // The sound channel's sound is the adhanUri string; the silent channel's sound is null.
        assertEquals(PrayerAlarmChannels.adhanUri(context).toString(), adhan["sound"])
        assertEquals(NotificationManager.IMPORTANCE_HIGH, adhan["importance"])
        val silent = migrated["silentChannel"] as Map<*, *>
        assertEquals(true, silent["exists"])
        assertEquals(null, silent["sound"])
        // The second migration finds no legacy channel and answers false.
        assertEquals(false, dart.call("prayer_alarm_scheduler", "migrateAdhanChannel").map["legacyDeleted"])

        // withSound false selects the silent channel, and the test notification posts with id
        // 950099.
        val sent = dart.call("prayer_alarm_scheduler", "sendAdhanTestNotification", mapOf("withSound" to false)).map
        assertEquals("prayer_adhan_silent", sent["selectedChannel"])
        assertEquals(true, sent["notificationPosted"])
        assertEquals("prayer_adhan_silent", notifications.getNotification(950099).channelId)
    }
}
