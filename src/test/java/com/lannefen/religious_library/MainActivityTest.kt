/*
 * Smoke test on a single launched MainActivity. Each of four method channels must answer a basic
 * call, qibla_compass must accept a listen, and every method channel must answer notImplemented
 * for an unknown method.
 */
package com.lannefen.religious_library

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithEveryChannelAnswering() {
        val dart = DartSide()

        assertEquals("android", dart.call("notification_permission", "getState").map["platform"])
        assertEquals("android", dart.call("prayer_alarm_scheduler", "exactAlarmStatus").map["platform"])
        assertTrue(dart.call("tasbih_haptics", "capabilities").map.containsKey("hasVibrator"))
        assertEquals(true, dart.call("qibla_compass_config", "setLocation", mapOf("lat" to 21.4, "lng" to 39.8)).value)
        assertTrue(dart.listen("qibla_compass"))
        // No sensors are added here, so the one event is the sensorAvailable false report sent at
        // once on listen.
        assertEquals(1, dart.events.size)

        for (channel in listOf("notification_permission", "prayer_alarm_scheduler", "tasbih_haptics", "qibla_compass_config")) {
            assertTrue(channel, dart.call(channel, "noSuchMethod").notImplemented)
        }
    }
}
