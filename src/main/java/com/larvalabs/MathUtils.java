package com.larvalabs;

import android.view.animation.Interpolator;

/**
 * Static helpers that map a value from one range onto another, optionally shaped by an
 * Interpolator. The plain forms extrapolate outside the input range; the clamped forms stop at the
 * ends of the output range.
 */
public class MathUtils {

    /**
     * Position of value within inMin..inMax as 0..1, not clamped. An empty input range counts as
     * already complete (1).
     */
    private static float fraction(float value, float inMin, float inMax) {
        if (inMax == inMin) {
            return 1;
        }
        return (value - inMin) / (inMax - inMin);
    }

    private static float clamp(float t) {
        if (t < 0) {
            return 0;
        }
        if (t > 1) {
            return 1;
        }
        return t;
    }

    /**
     * A null interpolator leaves t unchanged (linear).
     */
    private static float interpolate(float t, Interpolator interpolator) {
        if (interpolator == null) {
            return t;
        }
        return interpolator.getInterpolation(t);
    }

    private static float lerp(float t, float outMin, float outMax) {
        return outMin + (outMax - outMin) * t;
    }

    /**
     * Linear map of value from inMin..inMax onto outMin..outMax. Not clamped: a value outside the
     * input range lands outside the output range.
     */
    public static float map(float value, float inMin, float inMax, float outMin, float outMax) {
        return lerp(fraction(value, inMin, inMax), outMin, outMax);
    }

    /**
     * As map, with the interpolator applied to the (unclamped) 0..1 position.
     */
    public static float map(float value, float inMin, float inMax, float outMin, float outMax, Interpolator interpolator) {
        return lerp(interpolate(fraction(value, inMin, inMax), interpolator), outMin, outMax);
    }

    /**
     * As map, but the position is clamped to 0..1 first, so the result stays between outMin and
     * outMax.
     */
    public static float clampedMap(float value, float inMin, float inMax, float outMin, float outMax) {
        return lerp(clamp(fraction(value, inMin, inMax)), outMin, outMax);
    }

    /**
     * As clampedMap, with the interpolator applied to the clamped position; null means linear.
     */
    public static float clampedMap(float value, float inMin, float inMax, float outMin, float outMax, Interpolator interpolator) {
        return lerp(interpolate(clamp(fraction(value, inMin, inMax)), interpolator), outMin, outMax);
    }

    /**
     * map rounded to the nearest int; for example mapInt(0, 0, 255, c0, c1) is c0 and
     * mapInt(255, 0, 255, c0, c1) is c1.
     */
    public static int mapInt(float value, float inMin, float inMax, int outMin, int outMax) {
        return Math.round(map(value, inMin, inMax, outMin, outMax));
    }

    /**
     * clampedMap rounded to the nearest int.
     */
    public static int clampedMapInt(float value, float inMin, float inMax, int outMin, int outMax) {
        return Math.round(clampedMap(value, inMin, inMax, outMin, outMax));
    }

    /**
     * Goes from a to b over the first half of inMin..inMax and back to a over the second half,
     * with the interpolator applied to each half (a pulse). Positions outside the range are
     * clamped, so the result is a there.
     */
    public static float mapLoop(float value, float inMin, float inMax, float a, float b, Interpolator interpolator) {
        float t = clamp(fraction(value, inMin, inMax));
        float half = t < 0.5f ? t * 2 : (1 - t) * 2;
        return lerp(interpolate(half, interpolator), a, b);
    }

    /**
     * Index of the bucket value closest to value; the first one wins a tie.
     */
    public static int bucketMap(float value, float[] buckets) {
        int best = 0;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < buckets.length; i++) {
            float distance = Math.abs(buckets[i] - value);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /**
     * Cube root of value (negative values give negative roots).
     */
    public static float approximateCubeRoot(float value) {
        return (float) Math.cbrt(value);
    }
}
