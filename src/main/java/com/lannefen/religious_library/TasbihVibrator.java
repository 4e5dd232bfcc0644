/*
 * Singleton helper that drives the device vibrator for one-shot and patterned haptics. Each call
 * looks up the Vibrator afresh, through VibratorManager on Android S and later or VIBRATOR_SERVICE
 * before that, and returns quietly when there is none. On Android O and later it builds
 * VibrationEffect objects, passing a clamped amplitude only when one is given and the hardware
 * supports amplitude control; older versions use the deprecated vibrate calls. Exceptions thrown
 * while vibrating are swallowed.
 */
package com.lannefen.religious_library;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/**
 * Tasbih haptics: one-shot and pattern vibration with optional amplitude.
 */
public final class TasbihVibrator {
    public static final TasbihVibrator INSTANCE = new TasbihVibrator();

    private TasbihVibrator() {
    }

    /**
     * Returns null instead of throwing when the service is absent, has the wrong type, or the
     * lookup fails, so callers only need a null check.
     */
    private Vibrator vibrator(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Object vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                VibratorManager manager = vm instanceof VibratorManager ? (VibratorManager) vm : null;
                return manager != null ? manager.getDefaultVibrator() : null;
            }
            //noinspection deprecation
            Object v = context.getSystemService(Context.VIBRATOR_SERVICE);
            return v instanceof Vibrator ? (Vibrator) v : null;
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean hasVibrator(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Vibrator v = vibrator(context);
        return v != null && v.hasVibrator();
    }

    public final boolean hasAmplitudeControl(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Amplitude control only exists from Android O, so earlier versions return false without
        // asking the vibrator.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        Vibrator v = vibrator(context);
        return v != null && v.hasAmplitudeControl();
    }

    /**
     * [amplitude] 1–255 when supported; [null] uses “device default” style ([DEFAULT_AMPLITUDE] where applicable).
     */
    public final void vibrateOnce(Context context, long durationMs, Integer amplitude) {
        Intrinsics.checkNotNullParameter(context, "context");
        Vibrator v = vibrator(context);
        if (v == null || !v.hasVibrator()) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int amp;
                if (amplitude == null || !v.hasAmplitudeControl()) {
                    amp = VibrationEffect.DEFAULT_AMPLITUDE;
                } else {
                    // Clamps the requested amplitude into range; e.g. 0 becomes 1 and 300 becomes
                    // 255, because VibrationEffect rejects values outside 1..255 other than
                    // DEFAULT_AMPLITUDE.
                    amp = RangesKt.coerceIn(amplitude.intValue(), 1, VibrationEffect.MAX_AMPLITUDE);
                }
                vibrateWithAmplitude(v, durationMs, amp);
            } else {
                vibrateLegacy(v, durationMs);
            }
        } catch (Exception ignored) {
            // best-effort haptic
        }
    }

    public final void vibratePattern(Context context, long[] timings, Integer amplitude) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(timings, "timings");
        Vibrator v = vibrator(context);
        // An empty timings array returns here, before any waveform is built.
        if (v == null || !v.hasVibrator() || timings.length == 0) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (amplitude == null || !v.hasAmplitudeControl()) {
                    vibrateWithAmplitude(v, timings, null);
                } else {
                    // Even indices are off periods and get amplitude 0, while odd indices get the
                    // clamped pulse; e.g. timings {0, 40, 60, 40} with amplitude 120 gives amps
                    // {0, 120, 0, 120}.
                    int[] amps = new int[timings.length];
                    int pulse = RangesKt.coerceIn(amplitude.intValue(), 1, VibrationEffect.MAX_AMPLITUDE);
                    for (int i = 0; i < timings.length; i++) {
                        amps[i] = (i % 2 == 1) ? pulse : 0;
                    }
                    vibrateWithAmplitude(v, timings, amps);
                }
            } else {
                //noinspection deprecation
                v.vibrate(timings, -1);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Used only below Android O, where VibrationEffect does not exist.
     */
    private static void vibrateLegacy(Vibrator v, long durationMs) {
        //noinspection deprecation
        v.vibrate(durationMs);
    }

    /**
     * Marked O-only; each caller checks SDK_INT before reaching these overloads.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void vibrateWithAmplitude(Vibrator v, long durationMs, int amp) {
        v.vibrate(VibrationEffect.createOneShot(durationMs, amp));
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void vibrateWithAmplitude(Vibrator v, long[] timings, int[] amplitudes) {
        if (amplitudes == null) {
            // A repeat index of -1 plays the waveform once, with no looping.
            v.vibrate(VibrationEffect.createWaveform(timings, -1));
        } else {
            v.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
        }
    }
}
