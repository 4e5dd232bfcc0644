/*
 * Tests the notification_permission channel and the exact-alarm settings call of
 * prayer_alarm_scheduler through DartSide. Permission state comes from the shadow application's
 * granted permissions, and the app-level switch comes from the shadow NotificationManager. Each
 * test starts with POST_NOTIFICATIONS not granted, and the first assertions depend on that.
 * Pending permission requests are completed by calling the activity's onRequestPermissionsResult
 * directly.
 */
package com.lannefen.religious_library

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationPermissionTest {
    private val dart = DartSide()
    private val activity get() = dart.activity
    /**
     * The shadow is used to switch app-level notifications off and on.
     */
    private val notifications get() = shadowOf(activity.getSystemService(NotificationManager::class.java))

    /**
     * Grants through the shadow application, so permission checks see the permission without any
     * dialog.
     */
    private fun grant() = shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun ensureChannelCreatesThePrayerTimesChannel() {
        // The reply's channelExists and channelImportance are checked against the real channel
        // read back from NotificationManager.
        val state = dart.call("notification_permission", "ensureChannel").map
        val channel = activity.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel("prayer_times_notifications")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals(true, state["channelExists"])
        assertEquals(NotificationManager.IMPORTANCE_HIGH, state["channelImportance"])
    }

    @Test
    fun getStateIsEffectiveOnlyWhenEveryCheckPasses() {
        // effectiveEnabled is false without the permission, true once it is granted, and false
        // again when app notifications are disabled. It needs both checks to pass.
        assertEquals(false, dart.call("notification_permission", "getState").map["effectiveEnabled"])
        grant()
        assertEquals(true, dart.call("notification_permission", "getState").map["effectiveEnabled"])
        notifications.setNotificationsEnabled(false)
        val state = dart.call("notification_permission", "getState").map
        assertEquals(false, state["appNotificationsEnabled"])
        assertEquals(false, state["effectiveEnabled"])
    }

    @Test
    fun requestPermissionIsAnsweredOnceTheUserResponds() {
        // The reply stays unanswered until the activity gets a permission result with request code
        // 9911.
        val first = dart.call("notification_permission", "requestPermission")
        assertFalse(first.answered)
        assertEquals(9911, shadowOf(activity).lastRequestedPermission.requestCode)

        val second = dart.call("notification_permission", "requestPermission")
        // A second request while one is pending fails with permission_request_in_progress instead
        // of being queued.
        assertTrue(second.error!!.startsWith("permission_request_in_progress"))

        // Another request code leaves the pending call waiting.
        activity.onRequestPermissionsResult(1, arrayOf(), intArrayOf())
        assertFalse(first.answered)

        // The permission is granted before the callback, so any check made while building the
        // answer sees it as granted.
        grant()
        activity.onRequestPermissionsResult(
            9911,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        assertEquals(true, first.map["runtimePermissionGranted"])
        // Once granted, a request answers at once.
        assertEquals(true, dart.call("notification_permission", "requestPermission").map["effectiveEnabled"])
    }

    @Test
    fun sendTestNotificationPostsOrSaysWhyNot() {
        // The permission is checked first and gives runtime_permission_denied. With the permission
        // granted, disabled app notifications give app_notifications_disabled.
        assertEquals(
            mapOf("sent" to false, "reason" to "runtime_permission_denied"),
            dart.call("notification_permission", "sendTestNotification").value
        )
        grant()
        notifications.setNotificationsEnabled(false)
        assertEquals("app_notifications_disabled", dart.call("notification_permission", "sendTestNotification").map["reason"])
        notifications.setNotificationsEnabled(true)

        assertEquals(mapOf("sent" to true), dart.call("notification_permission", "sendTestNotification").value)
        // The test notification always uses id 950002.
        val posted = notifications.getNotification(950002)
        assertEquals("prayer_times_notifications", posted.channelId)
        assertEquals(R.drawable.ic_stat_tahseen, posted.smallIcon.resId)
        assertEquals("إشعار تجريبي لمواقيت الصلاة", shadowOf(posted).contentTitle)
    }

    @Test
    fun settingsScreensOpen() {
        // Each call should start a settings activity, which is read back from the shadow activity.
        dart.call("notification_permission", "openAppNotificationSettings")
        var started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
        assertEquals(activity.packageName, started.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        dart.call("notification_permission", "openChannelSettings")
        started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, started.action)
        assertEquals("prayer_times_notifications", started.getStringExtra(Settings.EXTRA_CHANNEL_ID))

        // A channel that does not exist falls back to the app's screen.
        dart.call("notification_permission", "openChannelSettings", mapOf("channelId" to "missing"))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // This call replies true and opens the exact-alarm request screen, with package:<package
        // name> as the intent data.
        assertEquals(true, dart.call("prayer_alarm_scheduler", "openExactAlarmSettings").value)
        started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started.action)
        assertEquals("package:${activity.packageName}", started.dataString)
    }
}
