/*
 * Stores scheduled prayer alarms and two notification flags in one private SharedPreferences file.
 * All alarms are kept as a single JSON array string. replaceAll serialises each Alarm with toJson,
 * and getAll parses them back with fromJson, filling in a missing adhanSound from the stored sound
 * default. futureAlarms and remove both read through getAll, and remove writes its result back
 * with replaceAll, so every change rewrites the whole array.
 */
package com.lannefen.religious_library

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object PrayerAlarmStore {
    private const val PREFS = "prayer_alarm_store"
    private const val KEY_ALARMS = "alarms"
    private const val KEY_ENABLED = "prayer_notifications_enabled"
    private const val KEY_SOUND_DEFAULT = "prayer_adhan_sound_default"

    data class Alarm(
        val id: String,
        val requestCode: Int,
        val prayerKey: String,
        val epochMillis: Long,
        val cityId: String,
        val cityName: String,
        val timezoneName: String,
        val title: String,
        val body: String,
        val payload: String,
        val scheduleMode: String,
        val adhanSound: Boolean = true,
        val channelId: String = "prayer_adhan_custom_sound",
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("id", id)
            .put("requestCode", requestCode)
            .put("prayerKey", prayerKey)
            .put("epochMillis", epochMillis)
            .put("cityId", cityId)
            .put("cityName", cityName)
            .put("timezoneName", timezoneName)
            .put("title", title)
            .put("body", body)
            .put("payload", payload)
            .put("scheduleMode", scheduleMode)
            .put("adhanSound", adhanSound)
            .put("channelId", channelId)

        companion object {
            // A missing key falls back to the optX default (empty string, 0 or false), with two
            // exceptions. adhanSound takes soundDefault only when its key is absent, and channelId
            // is derived when empty. Example: {"adhanSound":false} with no channelId gives the
            // channel "prayer_adhan_silent".
            fun fromJson(json: JSONObject, soundDefault: Boolean = true): Alarm {
                val adhanSound = if (json.has("adhanSound")) json.optBoolean("adhanSound") else soundDefault
                return Alarm(
                    id = json.optString("id"),
                    requestCode = json.optInt("requestCode"),
                    prayerKey = json.optString("prayerKey"),
                    epochMillis = json.optLong("epochMillis"),
                    cityId = json.optString("cityId"),
                    cityName = json.optString("cityName"),
                    timezoneName = json.optString("timezoneName"),
                    title = json.optString("title"),
                    body = json.optString("body"),
                    payload = json.optString("payload"),
                    scheduleMode = json.optString("scheduleMode"),
                    adhanSound = adhanSound,
                    channelId = json.optString("channelId").ifEmpty {
                        if (adhanSound) "prayer_adhan_custom_sound" else "prayer_adhan_silent"
                    },
                )
            }
        }
    }

    fun isEnabled(ctx: Context): Boolean {
        return prefs(ctx).getBoolean(KEY_ENABLED, false)
    }

    fun setEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun soundDefault(ctx: Context): Boolean {
        return prefs(ctx).getBoolean(KEY_SOUND_DEFAULT, true)
    }

    fun setSoundDefault(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_SOUND_DEFAULT, enabled).apply()
    }

    fun getAll(ctx: Context): List<Alarm> {
        // With no saved array there are no alarms, and the sound default is not read.
        val raw = prefs(ctx).getString(KEY_ALARMS, null) ?: return emptyList()
        val defaultSound = soundDefault(ctx)
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).map { index ->
                Alarm.fromJson(array.getJSONObject(index), defaultSound)
            }
        } catch (_: Exception) {
            // Any parse failure, even in one element, discards the whole list rather than
            // returning the entries read so far.
            emptyList()
        }
    }

    fun replaceAll(ctx: Context, alarms: List<Alarm>) {
        val array = JSONArray()
        // toJson always writes adhanSound, so alarms saved here keep their sound choice if the
        // default changes later. The list order is preserved.
        alarms.forEach { array.put(it.toJson()) }
        prefs(ctx).edit().putString(KEY_ALARMS, array.toString()).apply()
    }

    fun clear(ctx: Context) {
        prefs(ctx).edit().remove(KEY_ALARMS).apply()
    }

    /**
     * The comparison is strict, so an alarm due exactly at nowMillis is excluded. Results are
     * ordered earliest first.
     */
    fun futureAlarms(ctx: Context, nowMillis: Long = System.currentTimeMillis()): List<Alarm> {
        return getAll(ctx)
            .filter { it.epochMillis > nowMillis }
            .sortedBy { it.epochMillis }
    }

    fun remove(ctx: Context, requestCode: Int) {
        val current = getAll(ctx)
        // This drops every alarm with that request code, not just the first. An unknown code still
        // rewrites the list unchanged.
        val next = current.filterNot { it.requestCode == requestCode }
        replaceAll(ctx, next)
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
