/*
 * Streams compass headings to a Flutter EventChannel. onListen registers for the rotation-vector
 * sensor, or else the accelerometer and magnetometer pair. Sensor updates fill the shared
 * rotationMatrix, and emit() turns it into an azimuth. emit throttles output to one event per 60
 * ms and remaps axes for the current display rotation. When setLocation has supplied latitude and
 * longitude, it adds geomagnetic declination to give a true heading. onCancel unregisters the
 * listener and clears the sink and the readiness flags.
 */
package com.lannefen.religious_library;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import io.flutter.plugin.common.EventChannel;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Magnetic heading + magnetic declination → true heading (deg from geographic north).
 */
public final class QiblaCompass implements EventChannel.StreamHandler, SensorEventListener {
    private final Context context;
    private final SensorManager sensorManager;

    /**
     * Volatile so that emit sees the latest values written by setLocation; a null latitude or
     * longitude turns off the true-heading calculation.
     */
    private volatile Double lat;
    private volatile Double lng;
    private volatile double alt;

    /**
     * emit returns early while this is null, so events flow only after onListen and stop after
     * onCancel.
     */
    private EventChannel.EventSink events;

    private boolean usingRotationVector;
    /**
     * Latest accelerometer and magnetometer readings; they are combined by getRotationMatrix once
     * both have arrived, and the arrays are reused on every event.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    /**
     * rotationMatrix is written by whichever sensor path is active and read by emit; remapped and
     * orientation are scratch outputs of emit.
     */
    private final float[] rotationMatrix = new float[9];
    private final float[] remapped = new float[9];
    private final float[] orientation = new float[3];

    /**
     * Both flags must be true before the accelerometer/magnetometer path can build a matrix;
     * onCancel resets them so stale readings are not paired with fresh ones after the next
     * onListen.
     */
    private boolean haveGravity;
    private boolean haveGeomagnetic;
    private long lastEmitMs;
    /**
     * Stays -1 until onAccuracyChanged reports for the rotation-vector or magnetic sensor; the
     * value is sent as the accuracy entry.
     */
    private int lastAccuracy = -1;

    public QiblaCompass(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        Object sm = context.getSystemService(Context.SENSOR_SERVICE);
        // sensorManager stays null if the service is missing or is not a SensorManager; onListen
        // then reports sensorAvailable false.
        this.sensorManager = sm instanceof SensorManager ? (SensorManager) sm : null;
    }

    public final void setLocation(Double latitude, Double longitude, double altitudeMeters) {
        lat = latitude;
        lng = longitude;
        alt = altitudeMeters;
    }

    /**
     * Uses Context.getDisplay on Android R and later, and the WindowManager default display before
     * that. A missing display, or any exception (such as a context with no display), falls back to
     * ROTATION_0, which leaves the axes unremapped.
     */
    private int displayRotation() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Display d = context.getDisplay();
                return d != null ? d.getRotation() : Surface.ROTATION_0;
            }
            Object ws = context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager wm = ws instanceof WindowManager ? (WindowManager) ws : null;
            Display display = wm != null ? wm.getDefaultDisplay() : null;
            return display != null ? display.getRotation() : Surface.ROTATION_0;
        } catch (Exception e) {
            return Surface.ROTATION_0;
        }
    }

    private void emit() {
        EventChannel.EventSink sink = events;
        if (sink == null) return;

        long now = System.currentTimeMillis();
        // Readings that arrive within 60 ms of the last event are dropped, not queued, which caps
        // output at roughly 16 events per second (1000 / 60).
        if (now - lastEmitMs < 60) {
            return;
        }
        lastEmitMs = now;

        int rot = displayRotation();
        int axisX;
        int axisY;
        // Chooses remapCoordinateSystem axes from the screen rotation; for example, ROTATION_90
        // uses device Y as the new X and minus X as the new Y.
        switch (rot) {
            case Surface.ROTATION_90:
                axisX = SensorManager.AXIS_Y;
                axisY = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                axisX = SensorManager.AXIS_MINUS_X;
                axisY = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_270:
                axisX = SensorManager.AXIS_MINUS_Y;
                axisY = SensorManager.AXIS_X;
                break;
            case Surface.ROTATION_0:
            default:
                axisX = SensorManager.AXIS_X;
                axisY = SensorManager.AXIS_Y;
                break;
        }

        if (!SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remapped)) {
            return;
        }
        SensorManager.getOrientation(remapped, orientation);
        float azimuth = orientation[0];
        double azDeg = Math.toDegrees(azimuth);
        // getOrientation gives azimuth in radians from -π to π; the double modulo folds the
        // degrees into 0..360, e.g. -30 becomes (-30 % 360 + 360) % 360 = 330.
        azDeg = (azDeg % 360.0 + 360.0) % 360.0;

        Double latitude = lat;
        Double longitude = lng;
        Double trueHeading = null;
        if (latitude != null && longitude != null) {
            float latF = latitude.floatValue();
            float lngF = longitude.floatValue();
            float altF = (float) alt;
            // GeomagneticField needs float coordinates, altitude in meters and a time in
            // milliseconds, so the current time is passed; its declination is positive east of
            // true north.
            GeomagneticField gmf = new GeomagneticField(latF, lngF, altF, now);
            double declination = gmf.getDeclination();
            // Adding the declination converts magnetic to true; e.g. magnetic 350 with declination
            // +15 gives 365, which folds to 5.
            double th = azDeg + declination;
            th = ((th % 360.0) + 360.0) % 360.0;
            trueHeading = th;
        }

        // Without a location, heading falls back to the magnetic azimuth, trueHeading is sent as
        // null, and usesMagneticOnly is true.
        boolean usesMagneticOnly = trueHeading == null;
        double primary = trueHeading != null ? trueHeading : azDeg;

        Map<String, Object> out = MapsKt.mapOf(
                new Pair<>("sensorAvailable", true),
                new Pair<>("magneticHeading", azDeg),
                new Pair<>("trueHeading", trueHeading),
                new Pair<>("heading", primary),
                new Pair<>("accuracy", lastAccuracy),
                new Pair<>("usesMagneticOnly", usesMagneticOnly)
        );

        sink.success(out);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Accelerometer accuracy is ignored; the most recent report from either the
        // rotation-vector or the magnetic sensor wins.
        if (sensor != null && sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            lastAccuracy = accuracy;
        }
        if (sensor != null && sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            lastAccuracy = accuracy;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event == null) return;

        // The rotation vector alone yields a full rotation matrix, so each of its events goes
        // straight to emit.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            emit();
            return;
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Only the first three values are copied; the matrix is rebuilt from whichever sensor
            // arrived last, once both readings exist.
            System.arraycopy(event.values, 0, gravity, 0, 3);
            haveGravity = true;
            if (haveGeomagnetic) {
                // getRotationMatrix returns false when the readings are unusable, for example in
                // free fall, and then no event is sent.
                if (SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
                    emit();
                }
            }
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
            haveGeomagnetic = true;
            if (haveGravity) {
                if (SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
                    emit();
                }
            }
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        this.events = events;
        SensorManager sm = sensorManager;
        if (sm == null) {
            if (events != null) {
                events.success(MapsKt.mapOf(new Pair<>("sensorAvailable", false)));
            }
            return;
        }

        // The fused rotation vector is preferred, and the accelerometer plus magnetometer pair is
        // the fallback; with neither, a single sensorAvailable false map is sent.
        Sensor rotation = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotation != null) {
            usingRotationVector = true;
            sm.registerListener(this, rotation, SensorManager.SENSOR_DELAY_GAME);
            return;
        }

        Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accel != null && mag != null) {
            usingRotationVector = false;
            sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME);
            sm.registerListener(this, mag, SensorManager.SENSOR_DELAY_GAME);
            return;
        }

        if (events != null) {
            events.success(MapsKt.mapOf(new Pair<>("sensorAvailable", false)));
        }
    }

    @Override
    public void onCancel(Object arguments) {
        // gravity and geomagnetic keep their old values, but the cleared flags force fresh
        // readings from both sensors before the next matrix is built.
        SensorManager sm = sensorManager;
        if (sm != null) {
            sm.unregisterListener(this);
        }
        events = null;
        haveGravity = false;
        haveGeomagnetic = false;
    }
}
