/*
 * Decelerating curve whose slope falls from 3 at the start to 0 at the end.
 */
package com.larvalabs.flow.interpolators;

import android.view.animation.Interpolator;

/**
 * Fast start, slow finish: 1 - (1 - t)^3.
 */
public class EaseOutCubicInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        float inverse = 1 - input;
        // For input 0.5: inverse is 0.5, its cube is 0.125, so the result is 0.875.
        return 1 - inverse * inverse * inverse;
    }
}
