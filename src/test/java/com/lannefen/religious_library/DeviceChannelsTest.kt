/*
 * Robolectric tests that drive the tasbih_haptics, qibla_compass and qibla_compass_config channels
 * through DartSide. They check what reaches the shadow Vibrator and SensorManager. Haptics tests
 * read the amplitudes the vibrator recorded. Compass tests add shadow sensors, push sensor events
 * by hand, and read the maps the event sink collected in dart.events.
 */
package com.lannefen.religious_library

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.VibratorManager
import android.os.vibrator.StepSegment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DeviceChannelsTest {
    private val dart = DartSide()

    /**
     * Reads the segments that ShadowVibrator recorded for the last effect from a private static
     * field, and maps each StepSegment to its amplitude as a 0..1 float.
     */
    private fun amplitudes() =
        ReflectionHelpers.getStaticField<List<Any>>(ShadowVibrator::class.java, "vibrationEffectSegments")
            .map { (it as StepSegment).amplitude }

    @Test
    fun tasbihVibrationReachesTheVibratorWithClampedAmplitude() {
        // Amplitude control is switched on before asking for capabilities, so the reply reflects
        // the shadow's setting.
        val vibrator = shadowOf(dart.activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        vibrator.setHasAmplitudeControl(true)
        assertEquals(true, dart.call("tasbih_haptics", "capabilities").map["hasAmplitudeControl"])

        dart.call("tasbih_haptics", "vibrate", mapOf("durationMs" to 40, "amplitude" to 300))
        assertEquals(40L, vibrator.milliseconds)
        // 300 is above the 255 maximum, so it is clamped to full amplitude, 1f.
        assertEquals(listOf(1f), amplitudes())

        dart.call("tasbih_haptics", "vibratePattern", mapOf("timings" to listOf(0, 50, 30, 50), "amplitude" to 0))
        assertArrayEquals(longArrayOf(0, 50, 30, 50), vibrator.pattern)
        // Amplitude 0 is raised to the lowest step, 1/255, on the vibrating segments (50 ms at
        // indices 1 and 3). The gaps at indices 0 and 2 stay at 0.
        assertEquals(listOf(0f, 1 / 255f, 0f, 1 / 255f), amplitudes())
    }

    @Test
    fun compassSendsHeadingsFromTheRotationVector() {
        val sensors = shadowOf(dart.activity.applicationContext.getSystemService(SensorManager::class.java))
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        sensors.addSensor(rotation)
        dart.listen("qibla_compass")
        // The quaternion (0, 0, 0, 1) is the identity rotation, so the device's y axis points to
        // magnetic north and the heading is 0.
        val facingNorth = SensorEventBuilder.newBuilder().setSensor(rotation).setValues(floatArrayOf(0f, 0f, 0f, 1f))

        sensors.sendSensorEventToListeners(facingNorth.build())
        val magnetic = dart.events.single() as Map<*, *>
        assertEquals(0.0, magnetic["magneticHeading"] as Double, 0.01)
        // With no location set, only the magnetic heading is sent and usesMagneticOnly is true.
        assertEquals(null, magnetic["trueHeading"])
        assertEquals(true, magnetic["usesMagneticOnly"])

        dart.call("qibla_compass_config", "setLocation", mapOf("lat" to 21.4225, "lng" to 39.8262))
        Thread.sleep(70)
        sensors.sendSensorEventToListeners(facingNorth.build())
        val trueNorth = dart.events.last() as Map<*, *>
        assertNotNull(trueNorth["trueHeading"])
        // Once a location is known, the reported heading is the true heading.
        assertEquals(trueNorth["trueHeading"], trueNorth["heading"])
        assertEquals(false, trueNorth["usesMagneticOnly"])

        dart.cancel("qibla_compass")
        // Cancelling the stream must unregister every sensor listener.
        assertTrue(sensors.listeners.isEmpty())
    }

    @Test
    fun compassFallsBackToAccelerometerAndMagnetometerElseUnavailable() {
        dart.listen("qibla_compass")
        // With no sensors added, listen at once sends a single event with sensorAvailable false.
        assertEquals(listOf(mapOf("sensorAvailable" to false)), dart.events)
        dart.cancel("qibla_compass")
        dart.events.clear()

        val sensors = shadowOf(dart.activity.applicationContext.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
        sensors.addSensor(accelerometer)
        sensors.addSensor(magnetometer)
        dart.listen("qibla_compass")
        sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, 9.81f)).build()
        )
        // An accelerometer reading alone sends nothing; a heading needs both accelerometer and
        // magnetometer readings.
        assertTrue(dart.events.isEmpty())
        // The field points north (device y) and down.
        sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(floatArrayOf(0f, 30f, -40f)).build()
        )
        // Gravity along +z and a field with its horizontal part along +y together give exactly one
        // event with heading 0.
        val event = dart.events.single() as Map<*, *>
        assertEquals(true, event["sensorAvailable"])
        assertEquals(0.0, event["magneticHeading"] as Double, 0.01)
    }
}
