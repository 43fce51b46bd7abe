/*
 * Animates a list of n items as spring-attached bodies that chase a shared scroll position, so the
 * touched item follows tightly and distant ones lag. Touch events enter through processTouchEvent,
 * which calls startScroll, scrollTo and then fling or cancel, while the snap methods set a spring
 * target. The caller must call update repeatedly: it integrates the fling velocity, pulling back
 * from overscroll or toward a snap target, steps every body, reports through the Updater and
 * returns whether motion is still above the energy threshold. One of the init methods must run
 * before anything touches bodies, and setUpdater before update.
 */
package com.larvalabs.widgets;

import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.animation.Interpolator;

import com.larvalabs.MathUtils;
import com.larvalabs.flow.interpolators.EaseOutCubicInterpolator;

import java.util.Arrays;

public class FixedSpringScroller {

    public static final float MASS = 1.0f;
    public static final float K = 580f;
    public static final float DAMPING = 25.0f;
    public static final float FLING_DAMPING = 5.0f;
    public static final float OVER_SCROLL_K = 100f;
    public static final float OVER_SCROLL_DAMPING = 12f;
    /**
     * Shapes the spring-stiffness ramp from zero to full while a scrollItemToTop yank runs.
     */
    public static final Interpolator YANK_INTERPOLATOR = new EaseOutCubicInterpolator();
    /**
     * update compares the largest single body energy against this to decide whether motion has
     * stopped.
     */
    private static final float ENERGY_THRESHOLD = 10f;

    /**
     * Scroll limits: topBoundary is 0 and bottomBoundary is parentSize minus content size, so
     * scroll positions go negative as content moves up; for example 1000 of content in a 600
     * parent gives -400.
     */
    private float bottomBoundary;
    private float topBoundary;
    private float parentSize;

    private Updater updater = null;

    /**
     * scrollPosition is the target every body springs toward; overScrollPosition follows the
     * finger raw, while scrollPosition is rubber-banded when dragged past a boundary.
     */
    private float scrollPosition = 0;
    private float overScrollPosition = 0;
    /**
     * Index of the body under the finger when the drag began; springs are stiffest there and
     * weaken with index distance.
     */
    private int scrollingBody = 0;
    /**
     * Finger coordinate and scrollPosition captured by startScroll, so a drag moves by the
     * finger's change from that point.
     */
    private float startPosition = 0;
    private float startScroll = 0;
    private float flingVelocity = 0;
    private boolean isDragging = false;
    private boolean hasEnergy = false;
    private boolean snapping = false;
    private float snapPosition = 0;

    public static enum OverScrollState {
        NONE, START, END;

        boolean isOverScrolling() {
            return this != NONE;
        }
    }

    private OverScrollState overScrollMode = OverScrollState.NONE;

    private float mass, k, damping, flingDamping, overScrollK, overScrollDamping;

    private double lastUpdate = 0;

    private Body[] bodies;

    // Center of each body, used to find the body under a touch position
    private float[] viewCenters;

    /**
     * Start and length in milliseconds of the stiffness ramp set by scrollItemToTop; while it
     * runs, getSpringConstant scales k down.
     */
    private long yankStartTime = 0;
    private long yankTime = 0;

    private float size;
    private float border;
    private float gap;
    private int addIndex = 0;

    private VelocityTracker velocityTracker = null;

    private int n;

    /**
     * update reads these fields on every step, so new values take effect on the next frame.
     */
    public void configure(float mass, float k, float damping, float flingDamping, float overScrollK, float overScrollDamping) {
        this.mass = mass;
        this.k = k;
        this.damping = damping;
        this.flingDamping = flingDamping;
        this.overScrollK = overScrollK;
        this.overScrollDamping = overScrollDamping;
    }

    /**
     * Only sizes the arrays; the bodies are created by init, which must follow.
     */
    public FixedSpringScroller(int n, float border, float gap) {
        bodies = new Body[n];
        viewCenters = new float[n];

        this.n = n;
        this.border = border;
        this.gap = gap;
        mass = MASS;
        k = K;
        damping = DAMPING;
        flingDamping = FLING_DAMPING;
        overScrollK = OVER_SCROLL_K;
        overScrollDamping = OVER_SCROLL_DAMPING;
    }

    /**
     * Stacks the items in one line from border with gap between them, each home being the item's
     * start within the content. For example border 10, gap 5 and sizes 100, 100 give homes 10 and
     * 115 and a size of 220 - 5 + 10 = 225. itemSize needs at least n entries.
     */
    public void init(float parentSize, float... itemSize) {
        this.parentSize = parentSize;
        float yOffset = border;

        this.size = yOffset;

        for (int i = 0; i < n; i++) {
            bodies[i] = new Body();
            bodies[i].home = yOffset;
            bodies[i].pos = yOffset;
            bodies[i].size = itemSize[i];
            yOffset += itemSize[i] + gap;
        }
        size = yOffset - gap + border;

        topBoundary = 0;
        bottomBoundary = -size + parentSize; // size of screen minus last  body must be the lowest you can go!
    }

    public static class BodyConfig {
        public int column;
        public float size;

        public BodyConfig(int column, float size) {
            this.column = column;
            this.size = size;
        }
    }

    /**
     * Places each item at its column's running offset and takes size from the longest column. For
     * example border 10, gap 5, two columns and items (0,100), (1,50), (0,100) give homes 10, 10
     * and 115, column ends 220 and 65, and size 225. Every column index must be below columns.
     */
    public void init(float parentSize, int columns, BodyConfig... itemConfig) {
        this.parentSize = parentSize;
        float[] columnOffsets = new float[columns];

        for (int i = 0; i < columns; i++) {
            columnOffsets[i] = border;
        }

        for (int i = 0; i < n; i++) {
            bodies[i] = new Body();
            bodies[i].home = columnOffsets[itemConfig[i].column];
            bodies[i].pos = columnOffsets[itemConfig[i].column];
            bodies[i].size = itemConfig[i].size;

            columnOffsets[itemConfig[i].column] += itemConfig[i].size + gap;
        }

        size = 0;

        for (int i = 0; i < columns; i++) {
            if (columnOffsets[i] > size) {
                size = columnOffsets[i];
            }
        }

        size = size - gap + border;

        topBoundary = 0;
        bottomBoundary = -size + parentSize; // size of screen minus last  body must be the lowest you can go!
    }

    public boolean isDragging() {
        return isDragging;
    }

    /**
     * Jumps without animation: the target and every body move at once and all velocities reset, so
     * nothing springs afterward.
     */
    public void forceTo(float newPosition) {
        this.scrollPosition = newPosition;
        this.overScrollPosition = newPosition;
        for (Body body : bodies) {
            body.offset = this.scrollPosition;
            body.pos = body.offset + body.home;
            body.vel = 0;
        }
    }

    public void forceToEnd() {
        forceTo(bottomBoundary);
    }

    /**
     * Unlike forceTo, only the target changes; bodies keep their positions and spring there over
     * the following updates.
     */
    public void moveTo(float newPosition) {
        this.scrollPosition = newPosition;
        this.overScrollPosition = newPosition;
        for (Body body : bodies) {
            body.offset = this.scrollPosition;
        }
    }

    public void setUpdater(Updater updater) {
        this.updater = updater;
    }

    public boolean update() {
        long nowMillis = System.currentTimeMillis();
        double now = nowMillis / 1000.0;
        // lastUpdate starts at 0, so the first call measures from the epoch and relies on the
        // clamp below.
        if (lastUpdate >= 0) {
            float dt = (float) (now - lastUpdate);
            // prevent crazy looooong updates at the beginning
            dt = Math.min(dt, 0.1f);

            // Apply fling physics while there is fling velocity, or while snapping or overscrolled and not dragging
            if (Math.abs(flingVelocity) > 0 || ((snapping || overScrollMode.isOverScrolling()) && !isDragging)) {
                // delta is the stretch of the scroll spring from its anchor; in a free fling it
                // stays 0, so only damping slows the motion.
                float delta = 0;
                if (snapping) {
                    delta = scrollPosition - snapPosition;
                } else if (overScrollMode == OverScrollState.START) {
                    delta = scrollPosition - topBoundary;
                } else if (overScrollMode == OverScrollState.END) {
                    delta = scrollPosition - bottomBoundary;
                }

                // The spring only pulls when overscrolling or snapping
                float fSpringFling = -delta * overScrollK;
                float resistance = (overScrollMode.isOverScrolling() || snapping) ? overScrollDamping : flingDamping;
                float fDampingFling = -resistance * flingVelocity;
                float fFling = fSpringFling + fDampingFling;
                // Position moves with the velocity from before this step's force. For example with
                // mass 1, flingDamping 5, velocity 1000 and dt 0.016: force is -5000, position
                // moves 16 and velocity drops to 920.
                float motionFling = dt * flingVelocity;
                flingVelocity += fFling * dt / mass;
                scrollPosition += motionFling;

                overScrollPosition = scrollPosition;

                // The mode is only entered here; it is cleared in the low-energy branch below or
                // by the touch and scroll methods.
                if (overScrollMode == OverScrollState.NONE) {
                    if (scrollPosition > topBoundary) {
                        overScrollMode = OverScrollState.START;
                    } else if (scrollPosition < bottomBoundary) {
                        overScrollMode = OverScrollState.END;
                    }
                }
            }

            // The ratio is how far past the edge the raw position is, as a fraction of parentSize;
            // for example 300 past the top in a 600 parent gives 0.5.
            if (overScrollMode != OverScrollState.NONE) {
                float overScrollRatio;
                if (overScrollMode == OverScrollState.START) {
                    overScrollRatio = (overScrollPosition - topBoundary) / parentSize;
                } else {
                    overScrollRatio = (bottomBoundary - overScrollPosition) / parentSize;
                }
                updater.overScrolled(overScrollMode, overScrollRatio);
            }

            float sumEnergy = 0;

            // Added into every body's energy, so a fling that is still moving keeps update
            // returning true even with the bodies at rest.
            float flingEnergy = (flingVelocity * flingVelocity);

            updater.scrolledTo(overScrollPosition);

            // Calculate the new position and velocity for each body and track the highest energy
            for (int i = 0; i < n; i++) {
                Body b = bodies[i];
                b.offset = scrollPosition;
                float k = getSpringConstant(i, nowMillis);
                float fSpring = (b.home + b.offset - b.pos) * k;
                float fDamping = -damping * b.vel;
                float force = fSpring + fDamping;
                // Velocity is updated first and the new velocity then moves the position.
                b.vel += force * dt / mass;
                b.pos += b.vel * dt;
                // getIndexForPosition binary-searches these centers, which needs them in ascending
                // order.
                viewCenters[i] = b.pos + b.size / 2;
                if (updater != null) {
                    updater.setPosition(i, b.pos);
                }

                float displacement = (b.pos - b.offset - b.home) * (b.pos - b.offset - b.home);

                // Spring potential plus kinetic energy at unit mass, plus half the fling energy;
                // only the largest body value is kept.
                float energyForThisBody = displacement * k / 2 + (b.vel * b.vel) / 2 + flingEnergy / 2;

                if (energyForThisBody > sumEnergy) {
                    sumEnergy = energyForThisBody;
                }
            }
            // hasEnergy flips on crossing the threshold, so movementStopped fires once per stop
            // rather than every frame.
            if (sumEnergy > ENERGY_THRESHOLD) {
                if (!hasEnergy) {
                    hasEnergy = true;
                }
            } else {
                // Overscroll state is only dropped once motion has settled and the finger is up.
                if (!isDragging && overScrollMode.isOverScrolling()) {
                    overScrollMode = OverScrollState.NONE;
                    updater.overScrollStopped();
                }
                if (hasEnergy) {
                    hasEnergy = false;
                    if (updater != null) {
                        updater.movementStopped();
                    }
                }

                if (snapping) {
                    snapping = false;
                    Log.d(WidgetConstants.TAG, "Snapping complete.");
                }
            }
        }
        lastUpdate = now;

        return hasEnergy;
    }

    private int getIndexForPosition(float xPos) {
        int n = viewCenters.length;
        int index = Arrays.binarySearch(viewCenters, xPos);

        if (index < 0) {
            // On a miss, binarySearch returns -(insertion point) - 1; the nearer of the two
            // neighboring centers wins, clamped to the first and last index. For example centers
            // 50, 160, 270 and position 200 give insertion point 2, and 70 against 40 picks index
            // 1.
            index = -(index + 1);

            return (index == 0)
                    ? 0
                    : ((index == n)
                    ? (n - 1)
                    : (((viewCenters[index] - xPos) < (xPos - viewCenters[index - 1]))
                    ? index
                    : (index - 1)));
        } else {
            return index;
        }
    }

    private float getSpringConstant(int pos, long nowMillis) {
        float yankFactor;
        // During a yank, elapsed time over 0 to yankTime is mapped onto 0 to 1 through
        // YANK_INTERPOLATOR by MathUtils.map, scaling every spring down early in the ramp.
        if (nowMillis - yankStartTime < yankTime) {
            yankFactor = MathUtils.map(nowMillis - yankStartTime, 0, yankTime, 0, 1, YANK_INTERPOLATOR);
        } else {
            yankFactor = 1;
        }

        // Stiffness falls with the cube root of index distance plus one: with k 580 and no yank,
        // the touched body gets 580 and one seven places away gets 580 / 2 = 290.
        int distance = Math.abs(pos - scrollingBody) + 1;
        return (float) (k * yankFactor / Math.cbrt(distance));
    }

    /**
     * Sets the mode from the raw position alone; overScrollStopped is sent on each call that finds
     * it in bounds, including every in-bounds drag move.
     */
    private void checkOverScroll() {
        if (overScrollPosition > topBoundary) {
            overScrollMode = OverScrollState.START;
        } else if (overScrollPosition < bottomBoundary) {
            overScrollMode = OverScrollState.END;
        } else {
            overScrollMode = OverScrollState.NONE;
            updater.overScrollStopped();
        }
    }

    /**
     * Rubber-bands a drag past an edge: with r the overscroll ratio capped at 1, the list moves (1
     * - r / 2) * r * parentSize, at most half the parent past the edge. For example 400 past the
     * top in a 1000 parent gives r 0.4 and a scroll position of 0.8 * 0.4 * 1000 = 320.
     */
    private void setOverScrolledPosition() {
        if (overScrollMode != OverScrollState.NONE) {
            boolean headOfList = false;
            float overScrollRatio;
            if (overScrollMode == OverScrollState.START) {
                overScrollRatio = (overScrollPosition - topBoundary) / parentSize;
                headOfList = true;
            } else {
                overScrollRatio = (bottomBoundary - overScrollPosition) / parentSize;
            }

            if (!(overScrollRatio < 0)) {
                if (overScrollRatio > 1f) {
                    overScrollRatio = 1f;
                }

                float scrollDistance = (1f - overScrollRatio / 2f) * overScrollRatio * parentSize;
                if (headOfList) {
                    scrollPosition = topBoundary + scrollDistance;
                } else {
                    scrollPosition = bottomBoundary - scrollDistance;
                }
            }
        }
    }

    /**
     * Clears overscroll, fling and snap so the finger takes over from the current scroll position.
     */
    public void startScroll(float position) {
        this.scrollingBody = getIndexForPosition(position);

        this.overScrollMode = OverScrollState.NONE;

        this.startPosition = position;
        this.startScroll = scrollPosition;
        this.flingVelocity = 0;
        isDragging = true;
        snapping = false;
    }

    public void scrollTo(float position) {
        this.scrollPosition = startScroll + (position - startPosition);
        overScrollPosition = scrollPosition;
        checkOverScroll();

        if (overScrollMode.isOverScrolling()) {
            setOverScrolledPosition();
        }
    }

    /**
     * Restarts the stiffness ramp so the bodies ease toward the new target over millis. For
     * example home 115 and border 10 target -105, which puts that item's start at 10, one border
     * from the top.
     */
    public void scrollItemToTop(int index, long millis) {
        this.yankStartTime = System.currentTimeMillis();
        this.yankTime = millis;
        if (overScrollMode.isOverScrolling()) {
            updater.overScrollStopped();
        }
        overScrollMode = OverScrollState.NONE;
        moveTo(-bodies[index].home + border);
        Log.d(WidgetConstants.TAG, "Going to scrollPosition: " + this.scrollPosition);
    }

    /**
     * update then pulls scrollPosition toward position with overScrollK and overScrollDamping;
     * snapping ends once energy drops below the threshold.
     */
    public void snapTo(float position) {
        snapping = true;
        snapPosition = position;
    }

    public interface Updater {
        void setPosition(int pos, float ypos);

        void scrolledTo(float y);

        void overScrolled(OverScrollState overScrollMode, float overScrollRatio);

        void overScrollStopped();

        void movementStopped();
    }

    /**
     * Returns the index in pos for the given scroll position.
     *
     * @param scrollY - Scroll position.
     * @return int
     */
    public int getIndexForScrollPosition(float scrollY) {
        int closestI = 0;
        float closestDistance = Float.MAX_VALUE;

        for (int i = 0; i < n; i++) {
            // A body's start sits at home + scroll, so the body nearest 0 is the one at the top;
            // on ties the lower index wins.
            float distanceFromCenter = Math.abs(bodies[i].home + scrollY);

            if (distanceFromCenter < closestDistance) {
                closestDistance = distanceFromCenter;
                closestI = i;
            }
        }
        return closestI;
    }

    /**
     * Returns the index in pos for the current scroll position.
     *
     * @return int
     */
    public int getSelectedIndex() {
        return getSelectedIndex(0);
    }
    /**
     * Returns the index in pos for the current scroll position plus offset.
     *
     * @return int
     */
    public int getSelectedIndex(float offset) {
        int closestI = 0;
        float closestDistance = Float.MAX_VALUE;

        for (int i = 0; i < n; i++) {
            // Uses each body's target offset rather than its animated pos, so the answer does not
            // wait for the springs to settle.
            float distanceFromCenter = Math.abs(bodies[i].offset + bodies[i].home + offset);
            if (distanceFromCenter < closestDistance) {
                closestDistance = distanceFromCenter;
                closestI = i;
            }
        }
        return closestI;
    }

    public void snapToNearestBody(int maxBodySpread) {
        Log.d(WidgetConstants.TAG, "Fling velocity for snap: " + flingVelocity);
        // With damping force -flingDamping * v and mass 1, a free fling coasts v / flingDamping
        // further; for example -2000 with damping 5 projects a scroll change of -400.
        float snapOffset = flingVelocity / flingDamping;
        int selectedIndex = getSelectedIndex(snapOffset);
        // A positive maxBodySpread limits the snap to that many items from the one at the top when
        // the drag began.
        if (maxBodySpread > 0) {
            int indexBeforeSnap = getIndexForScrollPosition(startScroll);
            // Check distance between indexes
            if(selectedIndex - indexBeforeSnap > maxBodySpread) {
                selectedIndex = indexBeforeSnap + maxBodySpread;
            } else if (indexBeforeSnap - selectedIndex > maxBodySpread) {
                selectedIndex = indexBeforeSnap - maxBodySpread;
            }
        }
        // A body that cannot reach the top without passing bottomBoundary snaps to the end
        // instead, and the first body snaps to topBoundary.
        if (-bodies[selectedIndex].home < bottomBoundary) {
            snapTo(bottomBoundary);
        } else if (selectedIndex == 0) {
            snapTo(topBoundary);
        } else {
            snapTo(-(bodies[selectedIndex].home));
        }
    }

    public void snapToNearest(float[] snapPoints) {
        float closestDistance = Float.MAX_VALUE;
        int closestI = 0;
        float snapOffset = flingVelocity / flingDamping;
        // Picks the point nearest the projected coasting position; an empty array throws on
        // snapPoints[0].
        float scrollTo = this.scrollPosition + snapOffset;
        for (int i = 0; i < snapPoints.length; i++) {
            float point = snapPoints[i];
            float distanceToPoint = Math.abs(point - scrollTo);
            if (distanceToPoint < closestDistance) {
                closestDistance = distanceToPoint;
                closestI = i;
            }
        }
        snapTo(snapPoints[closestI]);
    }

    public void fling(float yVelocity) {
        isDragging = false;
        // A release without a move still has the mode that startScroll cleared, so it is read from
        // the position again.
        checkOverScroll();
        flingVelocity = yVelocity;
    }

    /**
     * home is the start within the content, offset the current scroll target, and pos and vel the
     * animated state.
     */
    private static class Body {
        private float home = 0;
        private float offset = 0;
        private float pos = 0;
        private float vel = 0;
        private float size = 0f;
    }

    public void cancel() {
        isDragging = false;
        // Returns to where the drag began and recomputes overscroll for that position.
        this.scrollPosition = startScroll;
        this.overScrollPosition = startScroll;
        checkOverScroll();
    }

    public float getScrollPosition() {
        return scrollPosition;
    }

    public void processTouchEvent(MotionEvent ev, boolean horizontal) {
        if(velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // Raw screen coordinates are used, so moving the view during a drag does not change pos.
        velocityTracker.addMovement(ev);
        float pos;
        if (horizontal) {
            pos = ev.getRawX();
        } else {
            pos = ev.getRawY();
        }
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                startScroll(pos);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                scrollTo(pos);
                break;
            }

            case MotionEvent.ACTION_UP:
                // Units of 1000 give pixels per second, matching update's time step in seconds.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity;
                if (horizontal) {
                    velocity = velocityTracker.getXVelocity();
                } else {
                    velocity = velocityTracker.getYVelocity();
                }
                fling(velocity);
                break;

            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;
        }
    }

}
