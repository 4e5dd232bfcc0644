/*
 * Connects the Flutter UI to native Android features through several named platform channels, all
 * registered in configureFlutterEngine. The notification-permission channel checks, creates and
 * opens the prayer-times notification channel, asks for the runtime notification permission and
 * posts a test notification. The scheduler channel turns Dart schedule entries into
 * PrayerAlarmStore.Alarm objects for PrayerAlarmScheduler and returns alarm, power, audio and
 * channel diagnostics. A third channel drives tasbih vibrations, and an event channel plus a
 * config channel share one QiblaCompass. The permission request is asynchronous: the Dart result
 * waits in pendingResult until onRequestPermissionsResult answers it with a fresh state snapshot.
 */
package com.lannefen.religious_library

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.util.TimeZone

class MainActivity : FlutterActivity() {
    /**
     * The Dart side must use exactly this name, and each channel name below likewise, or its calls
     * never reach these handlers.
     */
    private val channelName = "com.lannefen.religious_library/notification_permission"
    /**
     * The id that ensureChannel creates and that sendTest posts to. openChannelSettings also
     * targets it when the caller gives no id.
     */
    private val prayerChannelId = "prayer_times_notifications"
    /**
     * Non-null only while a system permission prompt is waiting for an answer. requestPermission
     * rejects a second caller during that time, and onRequestPermissionsResult clears it before
     * replying.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Set once in registerQiblaCompassChannels, so the activity keeps a reference to the compass
     * that also serves as the event stream handler.
     */
    private var qiblaCompass: QiblaCompass? = null

    private val schedulerChannelName = "com.lannefen.religious_library/prayer_alarm_scheduler"
    private val tasbihHapticsChannel = "com.lannefen.religious_library/tasbih_haptics"
    private val qiblaCompassEvents = "com.lannefen.religious_library/qibla_compass"
    private val qiblaCompassConfig = "com.lannefen.religious_library/qibla_compass_config"

    /**
     * Tags the POST_NOTIFICATIONS prompt. onRequestPermissionsResult ignores results that carry
     * any other request code.
     */
    private val permReqCode = 9911

    // Step visibility for debugging native behavior from Dart.
    private var lastNativeStep = "init"

    /**
     * Fetches the system NotificationManager again on every call instead of caching it in a field.
     */
    private fun nm() =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Returns null below API 26, where notification channels do not exist. On newer APIs it also
     * returns null while the channel has not been created.
     */
    private fun getChannel(): NotificationChannel? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm().getNotificationChannel(prayerChannelId) else null

    /**
     * Creates the channel only on API 26+ and only when it is missing. Repeated calls are
     * therefore cheap, and an existing channel, with whatever settings the user changed, is left
     * as it is.
     */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (nm().getNotificationChannel(prayerChannelId) == null) {
                // Build and configure the prayer times channel.
                PrayerTimesChannel.importance()
                // Description and vibration are applied before createNotificationChannel because,
                // once a channel is registered, the app can no longer change its vibration or
                // importance.
                val ch = PrayerTimesChannel.create(prayerChannelId)
                PrayerTimesChannel.setDescription(ch)
                PrayerTimesChannel.enableVibration(ch)
                nm().createNotificationChannel(ch)
            }
        }
        // Recorded on every API level, even when nothing was created, so later state maps show
        // that this step ran.
        lastNativeStep = "ensureChannel"
    }

    /**
     * Below API 33 there is no runtime notification permission to grant, so the check reports
     * true.
     */
    private fun runtimeGranted(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Each flag is computed separately, so Dart can see exactly which layer blocks notifications,
     * together with the combined verdict and the last native step.
     */
    private fun buildState(): Map<String, Any?> {
        // Ensure channel exists before diagnosing.
        ensureChannel()

        val runtimeOk = runtimeGranted()
        val appNotif = NotificationManagerCompat.from(this).areNotificationsEnabled()
        val channel = getChannel()

        // Below API 26 there are no channels, so this reports true. On 26+ it is false only when
        // getChannel found nothing.
        val channelExists = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel == null)

        // On API 26+, -1 marks a missing channel. Before 26 there is no channel to query, so
        // IMPORTANCE_HIGH is reported as a fixed value.
        val channelImportance: Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) channel?.importance ?: -1
            else NotificationManager.IMPORTANCE_HIGH

        // The channel counts as disabled when, on API 26+, it is missing or the user blocked it,
        // which sets importance to IMPORTANCE_NONE.
        val channelEnabled =
            !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (channel == null || channel.importance == NotificationManager.IMPORTANCE_NONE))

        // All four must hold. Example: on API 34 with the permission granted, app notifications on
        // and the channel present but blocked (importance 0), channelEnabled is false, so
        // effectiveEnabled is false.
        val effectiveEnabled = runtimeOk && appNotif && channelExists && channelEnabled

        return mapOf(
            Pair("platform", "android"),
            Pair("sdkInt", Build.VERSION.SDK_INT),
            Pair("runtimePermissionGranted", runtimeOk),
            Pair("appNotificationsEnabled", appNotif),
            Pair("channelExists", channelExists),
            Pair("channelEnabled", channelEnabled),
            Pair("channelImportance", channelImportance),
            Pair("effectiveEnabled", effectiveEnabled),
            Pair("lastNativeStep", lastNativeStep)
        )
    }

    /**
     * Calls result in one of three ways: it errors if a prompt is already pending, it defers the
     * reply to onRequestPermissionsResult when it launches a prompt, or it answers at once with
     * buildState.
     */
    private fun requestPermission(result: MethodChannel.Result) {
        lastNativeStep = "requestPermissionCalled"

        // Ensure channel exists before showing system prompt.
        ensureChannel()

        // For Android 13+, show system prompt if not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!runtimeGranted()) {
                // Only one Dart caller can wait at a time. Overwriting pendingResult would leave
                // the first caller's future with no reply.
                if (pendingResult != null) {
                    result.error(
                        "permission_request_in_progress",
                        "A request is already in progress",
                        null
                    )
                    return
                }

                // The result is stored before the prompt is launched, and the method returns
                // without replying. Dart keeps waiting until the permission callback answers
                // through pendingResult.
                pendingResult = result
                lastNativeStep = "launchingSystemPrompt"
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    permReqCode
                )
                return
            }
        }

        // Otherwise return the current state immediately.
        result.success(buildState())
    }

    /**
     * notify runs only after runtimeGranted has returned true in this method. The annotation
     * silences the lint warning about notify being called without a permission check.
     */
    @SuppressLint("MissingPermission")
    private fun sendTest(): Map<String, Any?> {
        // Always ensure channel first to avoid a false "channel_missing".
        ensureChannel()

        // The checks run in a fixed order, and the first one that fails names the reason. For
        // example, if the permission is denied and app notifications are also off, only
        // runtime_permission_denied is reported.
        val runtimeOk = runtimeGranted()
        val appNotif = NotificationManagerCompat.from(this).areNotificationsEnabled()
        val channel = getChannel()
        val channelEnabled =
            !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (channel == null || channel.importance == NotificationManager.IMPORTANCE_NONE))

        if (!runtimeOk) {
            return mapOf(
                Pair("sent", false),
                Pair("reason", "runtime_permission_denied")
            )
        }
        if (!appNotif) {
            return mapOf(
                Pair("sent", false),
                Pair("reason", "app_notifications_disabled")
            )
        }
        // ensureChannel has just run, so this case is reached only if the channel still did not
        // appear after creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel == null) {
            return mapOf(
                Pair("sent", false),
                Pair("reason", "channel_missing")
            )
        }
        if (!channelEnabled) {
            return mapOf(
                Pair("sent", false),
                Pair("reason", "channel_disabled")
            )
        }

        // getIdentifier returns 0 when no drawable with that name exists. In that case the builder
        // falls back to the app's launcher icon.
        val iconId = resources.getIdentifier("ic_stat_tahseen", "drawable", packageName)
        val builder = NotificationCompat.Builder(this, prayerChannelId)
        builder.setSmallIcon(if (iconId != 0) iconId else applicationInfo.icon)
        builder.setContentTitle("إشعار تجريبي لمواقيت الصلاة")
        builder.setContentText("إشعارات تطبيق تحصين تعمل بصورة صحيحة.")
        // High priority.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        // Auto-cancel on tap.
        builder.setAutoCancel(true)

        return try {
            // The fixed id 950002, with no tag, makes each new test replace the previous test
            // notification instead of adding another one.
            NotificationManagerCompat.from(this).notify(null, 950002, builder.build())
            mapOf(Pair("sent", true))
        } catch (e: Exception) {
            // If notify throws, the failure is reported as a reason string, using the exception
            // message or, when that is null, the fallback "notify_failed".
            mapOf(
                Pair("sent", false),
                Pair("reason", e.message ?: "notify_failed")
            )
        }
    }

    /**
     * Collects the state of the three adhan channels along with the audio and Do Not Disturb
     * settings. Together these decide whether an adhan notification is heard, which a channel
     * description alone cannot show.
     */
    private fun channelDiagnostics(): Map<String, Any?> {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val adhanChannelDiagnostic = PrayerAlarmChannels.describe(
            this,
            "prayer_adhan_custom_sound"
        )
        val silentChannelDiagnostic = PrayerAlarmChannels.describe(
            this,
            "prayer_adhan_silent"
        )
        val legacyChannelDiagnostic = PrayerAlarmChannels.describe(
            this,
            "prayer_adhan_sound"
        )
        // Current and maximum notification-stream volumes are returned together, so Dart can tell
        // whether a level of, say, 3 out of 7 or 0 out of 7 explains a quiet adhan.
        val notificationVolume =
            audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
        val maxNotificationVolume =
            audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)

        return mapOf(
            Pair("adhanChannel", adhanChannelDiagnostic),
            Pair("silentChannel", silentChannelDiagnostic),
            Pair("legacyChannel", legacyChannelDiagnostic),
            Pair("ringerMode", audioManager.ringerMode),
            Pair("notificationVolume", notificationVolume),
            Pair("notificationVolumeMax", maxNotificationVolume),
            Pair("interruptionFilter", notificationManager.currentInterruptionFilter),
            Pair("notificationsEnabled", NotificationManagerCompat.from(this).areNotificationsEnabled())
        )
    }

    /**
     * Posts one notification on the custom-sound or the silent adhan channel and returns the full
     * channel diagnostics merged with which channel was used and whether posting succeeded.
     */
    private fun sendAdhanTest(useCustomSound: Boolean): Map<String, Any?> {
        // Ensures the adhan channels exist before posting to one of them, since a post to a
        // missing channel on API 26+ is not shown.
        PrayerAlarmChannels.ensure(this)

        val channelId = if (useCustomSound) {
            "prayer_adhan_custom_sound"
        } else {
            "prayer_adhan_silent"
        }
        val iconId = resources.getIdentifier(
            "ic_stat_tahseen",
            "drawable",
            packageName
        )
        val builder = NotificationCompat.Builder(this, channelId)
        builder.setSmallIcon(if (iconId != 0) iconId else applicationInfo.icon)
        builder.setContentTitle("اختبار صوت الأذان")
        builder.setContentText("إن لم تسمع الأذان فتحقق من صوت الإشعارات وإعداد القناة.")
        // High priority, reminder category, auto-cancel on tap.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setCategory(NotificationCompat.CATEGORY_REMINDER)
        builder.setAutoCancel(true)

        // Before API 26 the sound has to be set on each notification. On 26+ the channel's own
        // sound applies, and a sound set on the builder is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && useCustomSound) {
            builder.setSound(PrayerAlarmChannels.adhanUri(this))
        }

        // The fixed id 950099 makes repeated adhan tests replace each other. A failure is returned
        // as a false notificationPosted rather than thrown.
        val posted = try {
            NotificationManagerCompat.from(this).notify(
                null,
                950099,
                builder.build()
            )
            true
        } catch (error: Exception) {
            false
        }

        // The keys in the added map do not clash with the diagnostics keys, so the merged map
        // keeps every diagnostics entry plus the two new ones.
        return channelDiagnostics() + mapOf(
            Pair("selectedChannel", channelId),
            Pair("notificationPosted", posted)
        )
    }

    /**
     * Checks only whether the manifest requests SCHEDULE_EXACT_ALARM, not whether the permission
     * is granted. Any lookup failure, or a null permission list, gives false.
     */
    private fun hasExactAlarmPermission(): Boolean = try {
        val pkgInfo = packageManager.getPackageInfo(
            packageName,
            PackageManager.GET_PERMISSIONS
        )
        pkgInfo.requestedPermissions?.any { perm ->
            perm == "android.permission.SCHEDULE_EXACT_ALARM"
        } ?: false
    } catch (_: Exception) {
        false
    }

    /**
     * A failure to read power-save mode is reported as false, not thrown.
     */
    private fun isPowerSaveMode(): Boolean = try {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.isPowerSaveMode
    } catch (_: Exception) {
        false
    }

    /**
     * The app standby bucket exists only on API 28+. Below that, or when the lookup throws, the
     * method returns -1.
     */
    private fun standbyBucket(): Int = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val usm = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            usm.appStandbyBucket
        } else {
            -1
        }
    } catch (_: Exception) {
        -1
    }

    /**
     * The three helper channels are registered first, then the permission channel. Each channel
     * name gets its own handler, so the registration order does not change how calls are routed.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        registerSchedulerChannel(flutterEngine)
        registerTasbihHapticsChannel(flutterEngine)
        registerQiblaCompassChannels(flutterEngine)

        // Any exception thrown while handling a call becomes a native_error carrying the message
        // and the exception text, so the Dart future fails instead of hanging.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            channelName
        ).setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "ensureChannel" -> {
                        ensureChannel()
                        result.success(buildState())
                    }
                    "openChannelSettings" -> {
                        // channelId may be null. openChannelSettings treats a null or blank id as
                        // the default prayer channel.
                        val channelId = call.argument<String>("channelId")
                        openChannelSettings(channelId)
                        result.success(true)
                    }
                    "requestPermission" -> requestPermission(result)
                    "openAppNotificationSettings" -> {
                        openAppNotificationSettings()
                        result.success(true)
                    }
                    "sendTestNotification" -> result.success(sendTest())
                    "getState" -> result.success(buildState())
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                result.error("native_error", e.message, e.toString())
            }
        }
    }

    /**
     * Every branch replies exactly once. Exceptions become scheduler_error, and unknown method
     * names get notImplemented.
     */
    private fun registerSchedulerChannel(flutterEngine: FlutterEngine) {
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            schedulerChannelName
        ).setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "sendAdhanTestNotification" -> {
                        // If Dart omits withSound, the test uses the custom adhan sound.
                        val withSound = call.argument<Boolean>("withSound") ?: true
                        result.success(sendAdhanTest(withSound))
                    }
                    "getScheduledEntries" -> result.success(
                        PrayerAlarmStore.futureAlarms(this).map { entryMap(it) }
                    )
                    "exactAlarmStatus" -> result.success(
                        mapOf(
                            Pair("platform", "android"),
                            Pair("status", PrayerAlarmScheduler.exactAlarmStatus(this)),
                            Pair("canScheduleExactAlarms", PrayerAlarmScheduler.canScheduleExact(this)),
                            Pair("apiLevel", Build.VERSION.SDK_INT),
                            Pair("manifestPermission", hasExactAlarmPermission())
                        )
                    )
                    "scheduleTest" -> {
                        // Defaults to a 60-second delay with sound when the arguments are missing.
                        val delaySeconds = call.argument<Int>("delaySeconds") ?: 60
                        val withSound = call.argument<Boolean>("withSound") ?: true
                        PrayerAlarmChannels.ensure(this)
                        val alarm = PrayerAlarmScheduler.scheduleTest(this, delaySeconds, withSound)
                        // A null alarm means scheduling failed. Every per-alarm field then falls
                        // back to false, an empty string or 0, and the channel description uses
                        // the custom-sound channel.
                        result.success(
                            mapOf(
                                Pair("scheduled", alarm != null),
                                Pair("id", alarm?.id ?: ""),
                                Pair("epochMillis", alarm?.epochMillis ?: 0L),
                                Pair("pending", PrayerAlarmStore.futureAlarms(this).size),
                                Pair("foundInPending", alarm != null),
                                Pair("alarmStored", alarm != null),
                                Pair("adhanSoundEnabled", alarm?.adhanSound ?: false),
                                Pair("selectedChannel", alarm?.channelId ?: ""),
                                Pair("expectedAtUtcMillis", alarm?.epochMillis ?: 0L),
                                Pair("alarmMethod", alarm?.scheduleMode ?: ""),
                                Pair("exactAlarmStatus", PrayerAlarmScheduler.exactAlarmStatus(this)),
                                Pair("canScheduleExactAlarms", PrayerAlarmScheduler.canScheduleExact(this)),
                                Pair("powerSaveMode", isPowerSaveMode()),
                                Pair("standbyBucket", standbyBucket()),
                                Pair(
                                    "channel",
                                    PrayerAlarmChannels.describe(
                                        this,
                                        alarm?.channelId ?: "prayer_adhan_custom_sound"
                                    )
                                )
                            )
                        )
                    }
                    "migrateAdhanChannel" -> {
                        // The adhan channels are ensured before the legacy channel is deleted, so
                        // both current channels can be described afterwards.
                        PrayerAlarmChannels.ensure(this)
                        result.success(
                            mapOf(
                                Pair("legacyDeleted", PrayerAlarmChannels.deleteLegacyChannel(this)),
                                Pair("channel", PrayerAlarmChannels.describe(this, "prayer_adhan_custom_sound")),
                                Pair("silentChannel", PrayerAlarmChannels.describe(this, "prayer_adhan_silent"))
                            )
                        )
                    }
                    "cancelPrayerSchedule" -> {
                        // The enabled flag is cleared before the alarms are cancelled.
                        PrayerAlarmStore.setEnabled(this, false)
                        PrayerAlarmScheduler.cancelAllPrayerAlarms(this)
                        result.success(true)
                    }
                    "openExactAlarmSettings" -> result.success(openExactAlarmSettings())
                    "channelDiagnostics" -> result.success(channelDiagnostics())
                    "replacePrayerSchedule" -> {
                        // Any field that is missing or has the wrong type becomes an empty string,
                        // 0 or 0L instead of failing the whole batch. A missing entries list
                        // schedules nothing.
                        val entries = call.argument<List<Map<String, Any?>>>("entries") ?: emptyList()
                        val alarms = entries.map { entry ->
                            val id = entry["id"] as? String ?: ""
                            // Dart integers may arrive as Integer or Long depending on their size,
                            // so they are read as Number and converted.
                            val requestCode = (entry["requestCode"] as? Number)?.toInt() ?: 0
                            val prayerKey = entry["prayerKey"] as? String ?: ""
                            val epochMillis = (entry["epochMillis"] as? Number)?.toLong() ?: 0L
                            val cityId = entry["cityId"] as? String ?: ""
                            val cityName = entry["cityName"] as? String ?: ""
                            val timezoneName = entry["timezoneName"] as? String ?: ""
                            val title = entry["title"] as? String ?: ""
                            val body = entry["body"] as? String ?: ""
                            val payload = entry["payload"] as? String ?: ""
                            // Sunrise reminders never play the adhan.
                            val adhanSound = if (isSunriseEntry(entry)) {
                                false
                            } else {
                                // An entry without a boolean adhanSound takes the stored default,
                                // so an entry that simply omits the flag still follows the user's
                                // saved preference.
                                entry["adhanSound"] as? Boolean ?: PrayerAlarmStore.soundDefault(this)
                            }
                            // Only known adhan channels are accepted; silent entries use the silent channel.
                            val channelId = if (!isSunriseEntry(entry) &&
                                (entry["adhanSound"] as? Boolean ?: PrayerAlarmStore.soundDefault(this))
                            ) {
                                (entry["channelId"] as? String)
                                    ?.takeIf { it in PrayerAlarmChannels.KNOWN_ADHAN_CHANNELS }
                                    ?: "prayer_adhan_custom_sound"
                            } else {
                                "prayer_adhan_silent"
                            }
                            // The arguments are positional, so their order must match the
                            // parameter order of the Alarm constructor.
                            PrayerAlarmStore.Alarm(
                                id,
                                requestCode,
                                prayerKey,
                                epochMillis,
                                cityId,
                                cityName,
                                timezoneName,
                                title,
                                body,
                                payload,
                                "",
                                adhanSound,
                                channelId
                            )
                        }

                        // The schedule is marked enabled before the new alarms are handed to the
                        // scheduler.
                        PrayerAlarmStore.setEnabled(this, true)
                        // An explicit adhanSoundEnabled argument wins. Otherwise the first
                        // non-sunrise alarm's adhanSound is used, and indices line up because
                        // alarms is mapped one-to-one from entries. If every entry is a sunrise
                        // entry and no argument is given, the result is null and the stored
                        // default stays unchanged.
                        val soundDefault = call.argument<Boolean>("adhanSoundEnabled")
                            ?: alarms.filterIndexed { index, _ -> !isSunriseEntry(entries[index]) }.firstOrNull()?.adhanSound
                        if (soundDefault != null) {
                            PrayerAlarmStore.setSoundDefault(this, soundDefault)
                        }

                        // The channels are ensured before scheduling, because the alarms refer to
                        // these channel ids.
                        PrayerAlarmChannels.ensure(this)
                        // replaceSchedule returns the scheduled count, the failed count and a list
                        // of (id, reason) pairs, which become the failures list sent to Dart.
                        val (scheduled, failed, failures) =
                            PrayerAlarmScheduler.replaceSchedule(this, alarms)
                        // The store is read after the replacement, so pending and nextEntries
                        // reflect the schedule that was just written.
                        val pending = PrayerAlarmStore.futureAlarms(this)
                        result.success(
                            mapOf(
                                Pair("platform", "android"),
                                Pair("requested", alarms.size),
                                Pair("scheduled", scheduled),
                                Pair("failed", failed),
                                Pair("pending", pending.size),
                                Pair("exactAvailable", PrayerAlarmScheduler.canScheduleExact(this)),
                                Pair("failures", failures.map { (failedId, reason) ->
                                    mapOf(
                                        Pair("id", failedId),
                                        Pair("reason", reason)
                                    )
                                }),
                                Pair("nextEntries", pending.map { entryMap(it) }),
                                Pair(
                                    "adhanChannel",
                                    PrayerAlarmChannels.describe(this, "prayer_adhan_custom_sound")
                                )
                            )
                        )
                    }
                    "diagnostics" -> {
                        // The "last_*" keys are read straight from the store's preferences file. A
                        // missing key reads as 0, false or an empty string, so the fields still
                        // come back before any alarm has fired.
                        val prefs = getSharedPreferences("prayer_alarm_store", Context.MODE_PRIVATE)
                        val alarms = PrayerAlarmStore.futureAlarms(this)
                        // next is the first entry that futureAlarms returns. With no future
                        // alarms, its mode, sound and channel fields report an empty string or
                        // false.
                        val next: PrayerAlarmStore.Alarm? = alarms.firstOrNull()
                        result.success(
                            mapOf(
                                Pair("platform", "android"),
                                Pair("exactAvailable", PrayerAlarmScheduler.canScheduleExact(this)),
                                Pair("enabled", PrayerAlarmStore.isEnabled(this)),
                                Pair("alarmCount", alarms.size),
                                Pair("scheduleMode", next?.scheduleMode ?: ""),
                                Pair("alarmMethod", next?.scheduleMode ?: ""),
                                Pair("exactAlarmStatus", PrayerAlarmScheduler.exactAlarmStatus(this)),
                                Pair("exactScheduled", PrayerAlarmScheduler.exactCount),
                                Pair("inexactScheduled", PrayerAlarmScheduler.inexactCount),
                                Pair("deviceTimeZoneId", TimeZone.getDefault().id),
                                Pair("deviceNowUtcMillis", System.currentTimeMillis()),
                                Pair("expectedAtUtcMillis", prefs.getLong("last_expected_at", 0L)),
                                Pair("receiverDelayMillis", prefs.getLong("last_receiver_delay", 0L)),
                                Pair("notificationPostedAtUtcMillis", prefs.getLong("last_posted_at", 0L)),
                                Pair("postingDelayMillis", prefs.getLong("last_posting_delay", 0L)),
                                Pair("notificationPosted", prefs.getBoolean("last_posted_ok", false)),
                                Pair("powerSaveMode", isPowerSaveMode()),
                                Pair("standbyBucket", standbyBucket()),
                                Pair("lastReceiverTrigger", prefs.getLong("last_receiver_trigger", 0L)),
                                Pair("receiverAdhanSoundEnabled", prefs.getBoolean("last_receiver_sound", false)),
                                Pair("receiverChannel", prefs.getString("last_receiver_channel", "") ?: ""),
                                Pair("storedAdhanSoundEnabled", next?.adhanSound ?: false),
                                Pair("selectedChannelId", next?.channelId ?: ""),
                                Pair("soundDefault", PrayerAlarmStore.soundDefault(this)),
                                Pair("channels", channelDiagnostics()),
                                Pair("nextAlarms", alarms.map { entryMap(it) })
                            )
                        )
                    }
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                result.error("scheduler_error", e.message, e.toString())
            }
        }
    }

    /**
     * Only the fields Dart displays are sent. requestCode, cityId, title, body and payload are
     * left out.
     */
    private fun entryMap(alarm: PrayerAlarmStore.Alarm): Map<String, Any?> =
        mapOf(
            Pair("id", alarm.id),
            Pair("prayerKey", alarm.prayerKey),
            Pair("epochMillis", alarm.epochMillis),
            Pair("cityName", alarm.cityName),
            Pair("timezoneName", alarm.timezoneName),
            Pair("adhanSound", alarm.adhanSound),
            Pair("channelId", alarm.channelId)
        )

    /**
     * An entry counts as sunrise if its prayerKey is exactly "sunrise" or if its
     * isSunriseNotification flag is exactly true. A missing flag counts as false.
     */
    private fun isSunriseEntry(entry: Map<String, Any?>): Boolean =
        entry["prayerKey"] == "sunrise" ||
            entry["isSunriseNotification"] == true

    private fun registerTasbihHapticsChannel(flutterEngine: FlutterEngine) {
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            tasbihHapticsChannel
        ).setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "capabilities" -> result.success(
                        mapOf(
                            Pair("hasVibrator", TasbihVibrator.INSTANCE.hasVibrator(this)),
                            Pair("hasAmplitudeControl", TasbihVibrator.INSTANCE.hasAmplitudeControl(this))
                        )
                    )
                    "vibrate" -> {
                        // Read as Number because Dart may send either Integer or Long. Duration
                        // defaults to 20 ms. A missing amplitude stays null and is passed on as
                        // null.
                        val durationMs = call.argument<Number>("durationMs")?.toLong() ?: 20L
                        val amplitude = call.argument<Number>("amplitude")?.toInt()
                        TasbihVibrator.INSTANCE.vibrateOnce(this, durationMs, amplitude)
                        result.success(true)
                    }
                    "vibratePattern" -> {
                        // A missing timings list becomes an empty array, which is still passed to
                        // vibratePattern.
                        val timings = (call.argument<List<Number>>("timings") ?: emptyList())
                            .map { it.toLong() }
                            .toLongArray()
                        val amplitude = call.argument<Number>("amplitude")?.toInt()
                        TasbihVibrator.INSTANCE.vibratePattern(this, timings, amplitude)
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                result.error("tasbih_haptics_error", e.message, e.toString())
            }
        }
    }

    /**
     * A single QiblaCompass serves as the event stream handler and receives the location updates,
     * so the location set here applies to the stream being listened to.
     */
    private fun registerQiblaCompassChannels(flutterEngine: FlutterEngine) {
        val compass = QiblaCompass(applicationContext)
        qiblaCompass = compass
        EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            qiblaCompassEvents
        ).setStreamHandler(compass)
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            qiblaCompassConfig
        ).setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "setLocation" -> {
                        val lat = call.argument<Double>("lat")
                        val lng = call.argument<Double>("lng")
                        val alt = call.argument<Double>("alt")
                        // Latitude and longitude are passed through as given, including null. A
                        // missing altitude becomes 0.0.
                        compass.setLocation(lat, lng, alt ?: 0.0)
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                result.error("qibla_compass_error", e.message, e.toString())
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK opens the system notification settings for this package as a separate
     * task.
     */
    private fun openAppNotificationSettings() {
        val i = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(i)
    }

    private fun openChannelSettings(channelId: String? = null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A blank id is treated like null, so an empty string from Dart targets the default
            // prayer channel.
            val targetChannelId = channelId?.takeUnless { it.isBlank() }

            // Ensure the default prayer channel when it is the target.
            if (targetChannelId == null || targetChannelId == prayerChannelId) {
                ensureChannel()
            }

            val effectiveChannelId = targetChannelId ?: prayerChannelId
            val exists =
                getSystemService(NotificationManager::class.java)
                    ?.getNotificationChannel(effectiveChannelId) != null

            // Opening the channel settings screen for an id the system does not know would be of
            // no use, so the app notification screen is shown instead.
            if (!exists) {
                openAppNotificationSettings()
                return
            }

            val i = Intent(
                Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
            )
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, effectiveChannelId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            startActivity(i)
        } else {
            openAppNotificationSettings()
        }
    }

    /**
     * Returns false below API 31, where this settings action does not exist. It first tries the
     * screen scoped to this package, then the generic screen, and returns false only when both
     * launches throw.
     */
    private fun openExactAlarmSettings(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false
        }

        try {
            val i = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                .setData(Uri.parse("package:$packageName"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            startActivity(i)
            return true
        } catch (_: Exception) {
            // Fall back to the screen without the package URI.
        }

        try {
            val i = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(i)
            return true
        } catch (e: Exception) {
            android.util.Log.e("PrayerAlarm", "openExactAlarmSettings failed", e)
            return false
        }
    }

    /**
     * The activity's permission callback is deprecated in the framework, but it is still the
     * callback that ActivityCompat.requestPermissions reports to here.
     */
    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The superclass is called first so that other permission handling in the base activity
        // still runs.
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )

        // Only the notification prompt started by requestPermission is answered here.
        if (requestCode != permReqCode) return

        // Diagnostics: permission result received.
        lastNativeStep = "permissionResultReceived"

        // pendingResult is taken and cleared before replying, so a new request can start at once.
        // A result with no waiting caller is ignored through the safe call.
        val r = pendingResult
        pendingResult = null

        // Return a state snapshot to the waiting caller.
        r?.success(buildState())
    }
}
