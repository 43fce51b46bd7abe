package com.larvalabs;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Storage class for a numerical value, that will perform interpolation on changes to provide smooth animations. Call
 * changeValue() with the desired value and it will change smoothly from the current value to the given value. Subsequent
 * calls will cause a similar smooth change.
 */
public class SmoothValue {

    public static final long DEFAULT_MOVEMENT_TIME = 300;
    public static final Interpolator DEFAULT_INTERPOLATOR = new AccelerateDecelerateInterpolator();

    private long movementTime = DEFAULT_MOVEMENT_TIME;
    private Interpolator interpolator = DEFAULT_INTERPOLATOR;
    /**
     * 0 marks that no change is in progress; any other value is the wall-clock time of the last
     * change.
     */
    private long lastChange = 0;

    private float value;
    private float oldValue;

    public SmoothValue(float value) {
        this.value = value;
        oldValue = value;
    }

    public void setMovementTime(long movementTime) {
        this.movementTime = movementTime;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * Returns the smoothed value from the previous value to the target value, in the period specified by movementTime.  If the
     * interpolation is complete then just returns the target value.
     *
     * @return the value as interpolated, so in between the start and destination values.
     */
    public float getValue() {
        if (lastChange == 0) {
            return value;
        }
        long delta = System.currentTimeMillis() - lastChange;
        // Strictly greater, so exactly movementTime still goes through map. Clearing lastChange
        // here means isMoving() stays true until a getValue call runs after the period ends.
        if (delta > movementTime) {
            lastChange = 0;
            return value;
        }
        // delta is between 0 and movementTime here. With the defaults, going from 0 to 10, delta
        // 150 of 300 gives 5.
        return MathUtils.map(delta, 0, movementTime, oldValue, value, interpolator);
    }

    /**
     * Returns the smoothed value from the previous value to the target value, in the period specified by movementTime.  If the
     * interpolation is complete then just returns the target value.
     * <p/>
     * An explicit time parameter can be passed, as if getValue() is being called at that time.
     *
     * @return the value as interpolated, so in between the start and destination values.
     */
    public float getValue(long time) {
        if (lastChange == 0) {
            return value;
        }
        // A time before the last change makes delta negative, and it is passed to map unchanged.
        long delta = time - lastChange;
        if (delta > movementTime) {
            lastChange = 0;
            return value;
        }
        return MathUtils.map(delta, 0, movementTime, oldValue, value, interpolator);
    }

    /**
     * @return the current progress as a 0-1 scalar value, where 1 means the interpolation is complete (i.e. target value has
     *         been reached), and 0 means the interpolation has just begun.
     */
    public float getProgress() {
        // Unlike getValue, this never clears lastChange.
        if (lastChange == 0) {
            return 1;
        }
        long delta = System.currentTimeMillis() - lastChange;
        return MathUtils.clampedMap(delta, 0, movementTime, 0, 1);
    }

    /**
     *
     * @return the target value that getValue will begin interpolation to
     */
    public float getTargetValue() {
        return value;
    }

    public void changeValue(float destinationValue) {
        // Setting the current target again is ignored and does not restart the timer. A new target
        // takes the previous target as its start, not the value shown at that moment.
        if (destinationValue != value) {
            oldValue = value;
            value = destinationValue;
            lastChange = System.currentTimeMillis();
        }
    }

    /**
     * True from changeValue until a getValue call finds the period over.
     */
    public boolean isMoving() {
        return lastChange > 0;
    }

}
