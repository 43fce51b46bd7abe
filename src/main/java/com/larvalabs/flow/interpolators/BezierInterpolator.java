package com.larvalabs.flow.interpolators;

import android.view.animation.Interpolator;

/**
 * Cubic bezier timing curve from (0,0) to (1,1) with control points (x1,y1) and (x2,y2), as in
 * CSS cubic-bezier(). The input is taken as x; the curve parameter t for it is solved numerically
 * and y(t) returned. The control x values must lie in 0..1 so that x grows with t.
 */
public class BezierInterpolator implements Interpolator {

    private static final int NEWTON_ITERATIONS = 8;
    private static final float EPSILON = 1e-5f;

    // Polynomial coefficients: x(t) = ((ax * t + bx) * t + cx) * t, same for y.
    private final float ax, bx, cx;
    private final float ay, by, cy;

    public BezierInterpolator(float x1, float y1, float x2, float y2) {
        cx = 3 * x1;
        bx = 3 * (x2 - x1) - cx;
        ax = 1 - cx - bx;
        cy = 3 * y1;
        by = 3 * (y2 - y1) - cy;
        ay = 1 - cy - by;
    }

    private float curveX(float t) {
        return ((ax * t + bx) * t + cx) * t;
    }

    private float curveY(float t) {
        return ((ay * t + by) * t + cy) * t;
    }

    private float curveXDerivative(float t) {
        return (3 * ax * t + 2 * bx) * t + cx;
    }

    /**
     * The t in 0..1 whose x is the given value: Newton's method first, bisection if it does not
     * settle (flat slope).
     */
    private float solveT(float x) {
        float t = x;
        for (int i = 0; i < NEWTON_ITERATIONS; i++) {
            float error = curveX(t) - x;
            if (Math.abs(error) < EPSILON) {
                return t;
            }
            float slope = curveXDerivative(t);
            if (Math.abs(slope) < 1e-6f) {
                break;
            }
            t -= error / slope;
        }
        float low = 0;
        float high = 1;
        t = x;
        while (low < high) {
            float value = curveX(t);
            if (Math.abs(value - x) < EPSILON) {
                return t;
            }
            if (x > value) {
                low = t;
            } else {
                high = t;
            }
            float next = (low + high) / 2;
            if (next == t) {
                break;
            }
            t = next;
        }
        return t;
    }

    @Override
    public float getInterpolation(float input) {
        if (input <= 0) {
            return 0;
        }
        if (input >= 1) {
            return 1;
        }
        return curveY(solveT(input));
    }
}
