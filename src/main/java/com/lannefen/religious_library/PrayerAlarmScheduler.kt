/*
 * Schedules, cancels and reschedules prayer alarms with AlarmManager, each delivered as a
 * broadcast to PrayerAlarmReceiver that carries the alarm's fields as extras. replaceSchedule and
 * rescheduleFromStore both pass every alarm through scheduleOneDetailed, which tries an exact
 * alarm and otherwise falls back to an inexact one. Both then write only the alarms that were set
 * back to PrayerAlarmStore, so the store matches what was registered. Each PendingIntent is keyed
 * by the alarm's requestCode, and building it again from the same alarm is how cancelOne finds an
 * earlier registration. exactCount and inexactCount are shared tallies that only replaceSchedule
 * resets and updates.
 */
package com.lannefen.religious_library

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import java.util.TimeZone

object PrayerAlarmScheduler {
    private const val TAG = "PrayerAlarm"
    const val ACTION_PRAYER_ALARM = "com.lannefen.religious_library.PRAYER_ALARM"

    const val EXTRA_ID = "id"
    const val EXTRA_REQUEST_CODE = "requestCode"
    const val EXTRA_PRAYER_KEY = "prayerKey"
    const val EXTRA_TITLE = "title"
    const val EXTRA_BODY = "body"
    const val EXTRA_PAYLOAD = "payload"
    const val EXTRA_CITY_NAME = "cityName"
    const val EXTRA_ADHAN_SOUND = "adhanSound"
    const val EXTRA_CHANNEL_ID = "channelId"
    const val EXTRA_SUNRISE = "isSunriseNotification"
    const val EXTRA_EXPECTED_AT = "expectedAtUtcMillis"

    /**
     * Both counts describe the most recent replaceSchedule run; rescheduleFromStore and
     * scheduleTest leave them unchanged.
     */
    var exactCount = 0
        private set
    var inexactCount = 0
        private set

    data class ScheduleOutcome(
        val alarmMethod: String,
        val exact: Boolean,
        val error: String? = null
    ) {
        /**
         * An inexact fallback still counts as ok even though its error field is set, so only the
         * literal "failed" marks a failure.
         */
        val ok: Boolean get() = alarmMethod != "failed"
    }

    private fun alarmManager(context: Context): AlarmManager =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * PendingIntent matching ignores extras and compares only the request code and the Intent's
     * action and component, so any alarm with the same requestCode yields the same registration.
     */
    private fun pendingIntent(context: Context, a: PrayerAlarmStore.Alarm): PendingIntent {
        val intent = Intent(context, PrayerAlarmReceiver::class.java).apply {
            action = ACTION_PRAYER_ALARM
            putExtra(EXTRA_ID, a.id)
            putExtra(EXTRA_REQUEST_CODE, a.requestCode)
            putExtra(EXTRA_PRAYER_KEY, a.prayerKey)
            putExtra(EXTRA_TITLE, a.title)
            putExtra(EXTRA_BODY, a.body)
            putExtra(EXTRA_PAYLOAD, a.payload)
            putExtra(EXTRA_CITY_NAME, a.cityName)
            putExtra(EXTRA_ADHAN_SOUND, a.adhanSound)
            putExtra(EXTRA_CHANNEL_ID, a.channelId)
            // The sunrise flag is derived here from prayerKey rather than stored on the alarm.
            putExtra(EXTRA_SUNRISE, a.prayerKey == "sunrise")
            putExtra(EXTRA_EXPECTED_AT, a.epochMillis)
        }

        // FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with this request
        // code, so rescheduling a reused code delivers the new title, body and time.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, a.requestCode, intent, flags)
    }

    fun canScheduleExact(ctx: Context): Boolean {
        // The exact-alarm permission check exists only from Android 12 (S); on earlier versions
        // exact alarms are always treated as allowed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmManager(ctx).canScheduleExactAlarms()
        } else {
            true
        }
    }

    fun cancelAllPrayerAlarms(ctx: Context) {
        // Failures inside cancelOne are logged and swallowed, so the store is cleared even if some
        // cancels failed.
        PrayerAlarmStore.getAll(ctx).forEach { cancelOne(ctx, it) }
        PrayerAlarmStore.clear(ctx)
    }

    /**
     * Cancels only the supplied alarm.
     */
    fun cancelOne(ctx: Context, a: PrayerAlarmStore.Alarm) {
        try {
            alarmManager(ctx).cancel(pendingIntent(ctx, a))
        } catch (e: Exception) {
            Log.e(
                TAG,
                "cancel failed prayerKey=${a.prayerKey} scheduledAtUtcMillis=${a.epochMillis} requestCode=${a.requestCode}",
                e
            )
        }
    }

    /**
     * Returns one of three fixed strings: "notRequired" below Android 12, otherwise "granted" or
     * "denied".
     */
    fun exactAlarmStatus(ctx: Context): String {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            "notRequired"
        } else if (alarmManager(ctx).canScheduleExactAlarms()) {
            "granted"
        } else {
            "denied"
        }
    }

    fun replaceSchedule(
        ctx: Context,
        newAlarms: List<PrayerAlarmStore.Alarm>
    ): Triple<Int, Int, List<Pair<String, String>>> {
        val oldAlarms = PrayerAlarmStore.getAll(ctx)
        // Old alarms whose requestCode is reused are not cancelled, because setting the new alarm
        // on the same PendingIntent replaces the old trigger.
        val newCodes = newAlarms.map { it.requestCode }.toSet()
        oldAlarms
            .filterNot { it.requestCode in newCodes }
            .forEach { cancelOne(ctx, it) }

        val failures = mutableListOf<Pair<String, String>>()
        val scheduled = mutableListOf<PrayerAlarmStore.Alarm>()
        val now = System.currentTimeMillis()
        exactCount = 0
        inexactCount = 0

        // Alarms at or before now are skipped without being counted as failures. For example, with
        // three new alarms where one is past, one is set exactly and one fails, the result is (1,
        // 1, [(id, error)]).
        newAlarms.forEach { alarm ->
            if (alarm.epochMillis > now) {
                val result = scheduleOneDetailed(ctx, alarm)
                if (result.ok) {
                    if (result.exact) exactCount++ else inexactCount++
                    scheduled.add(
                        alarm.copy(
                            scheduleMode = result.alarmMethod
                        )
                    )
                } else {
                    failures.add(Pair(alarm.id, result.error ?: "alarm_set_failed"))
                }
            }
        }

        // The stored schedule is replaced by the successful alarms only, each tagged with the
        // method used, so failed and past alarms drop out of the store.
        PrayerAlarmStore.replaceAll(ctx, scheduled)
        return Triple(scheduled.size, failures.size, failures)
    }

    fun rescheduleFromStore(ctx: Context): Int {
        // When the feature is disabled, nothing is scheduled and the store is left as it is.
        if (!PrayerAlarmStore.isEnabled(ctx)) return 0

        var count = 0
        val scheduled = mutableListOf<PrayerAlarmStore.Alarm>()
        // An alarm that fails to schedule is left out of the list, so the replaceAll below also
        // removes it from the store.
        PrayerAlarmStore.futureAlarms(ctx).forEach { alarm ->
            scheduleOne(ctx, alarm)?.let { method ->
                count++
                scheduled.add(
                    alarm.copy(
                        scheduleMode = method
                    )
                )
            }
        }
        PrayerAlarmStore.replaceAll(ctx, scheduled)
        return count
    }

    /**
     * Returns "exactAllowWhileIdle" or "inexactFallback" on success and null when both attempts,
     * or building the PendingIntent, failed.
     */
    fun scheduleOne(ctx: Context, a: PrayerAlarmStore.Alarm): String? {
        val result = scheduleOneDetailed(ctx, a)
        return if (result.ok) result.alarmMethod else null
    }

    fun scheduleOneDetailed(
        ctx: Context,
        a: PrayerAlarmStore.Alarm
    ): ScheduleOutcome {
        val mgr = alarmManager(ctx)
        val pi = try {
            pendingIntent(ctx, a)
        } catch (e: Exception) {
            Log.e(
                TAG,
                "pendingIntent failed prayerKey=${a.prayerKey} scheduledAtUtcMillis=${a.epochMillis} api=${Build.VERSION.SDK_INT}",
                e
            )
            return ScheduleOutcome(
                alarmMethod = "failed",
                exact = false,
                error = "pending_intent:${e.javaClass.simpleName}"
            )
        }

        // Try exact alarm first
        var exactDenied = false
        // Any exception from the exact attempt, including a SecurityException when permission is
        // revoked after this check, falls through to the inexact path below.
        val canExact = canScheduleExact(ctx)
        if (canExact) {
            try {
                mgr.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    a.epochMillis,
                    pi
                )
                return ScheduleOutcome(
                    alarmMethod = "exactAllowWhileIdle",
                    exact = true
                )
            } catch (e: SecurityException) {
                Log.e(
                    TAG,
                    "SecurityException on setExactAndAllowWhileIdle prayerKey=${a.prayerKey} scheduledAtUtcMillis=${a.epochMillis} canScheduleExactAlarms=${canScheduleExact(ctx)} api=${Build.VERSION.SDK_INT} alarmMethodAttempted=setExactAndAllowWhileIdle",
                    e
                )
            } catch (e: Exception) {
                Log.e(
                    TAG,
                    "exact alarm failed prayerKey=${a.prayerKey} scheduledAtUtcMillis=${a.epochMillis} api=${Build.VERSION.SDK_INT}",
                    e
                )
            }
        } else {
            exactDenied = true
        }

        // setAndAllowWhileIdle lets the system deliver the alarm later than epochMillis. The error
        // then records whether the exact attempt was skipped because permission was denied or was
        // tried and threw.
        return try {
            mgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, a.epochMillis, pi)
            Log.w(
                TAG,
                "alarmMethod=inexactFallback prayerKey=${a.prayerKey} scheduledAtUtcMillis=${a.epochMillis} canScheduleExactAlarms=$canExact api=${Build.VERSION.SDK_INT}"
            )
            ScheduleOutcome(
                alarmMethod = "inexactFallback",
                exact = false,
                error = if (exactDenied) "exact_denied" else "exact_failed"
            )
        } catch (e: Exception) {
            Log.e(
                TAG,
                "inexact fallback failed prayerKey=${a.prayerKey} scheduledAtUtcMillis=${a.epochMillis}",
                e
            )
            ScheduleOutcome(
                alarmMethod = "failed",
                exact = false,
                error = e.javaClass.simpleName
            )
        }
    }

    /**
        Schedules a test notification using the real alarm path.
        `adhanSound=true` uses the custom Adhan channel, otherwise the
        silent Adhan channel is used.
    */
    fun scheduleTest(ctx: Context, delaySec: Int, adhanSound: Boolean = true): PrayerAlarmStore.Alarm? {
        // The multiplication is done in Long to avoid Int overflow; delaySec = 30 gives now +
        // 30000 ms.
        val t = System.currentTimeMillis() + (delaySec * 1000L)
        val tz = TimeZone.getDefault().id
        val channelId =
            if (adhanSound) "prayer_adhan_custom_sound"
            else "prayer_adhan_silent"
        // The fixed request code 950098 means each new test alarm replaces the previous pending
        // test, and this alarm is not written to PrayerAlarmStore.
        val a = PrayerAlarmStore.Alarm(
            "prayer-test",
            950098,
            "test",
            t,
            "",
            "",
            tz,
            "إشعار تجريبي لمواقيت الصلاة",
            "إشعارات تطبيق تحصين تعمل بصورة صحيحة.",
            "prayer_times_test",
            "",
            adhanSound,
            channelId
        )
        // Returns null if scheduling failed; otherwise it returns a copy of the alarm recording
        // the method that was used.
        val method = scheduleOne(ctx, a) ?: return null
        return a.copy(scheduleMode = method)
    }
}
