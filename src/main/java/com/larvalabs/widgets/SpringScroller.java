/*
 * Animates a multi-column scrolling list in which each item is a damped spring pulled toward its
 * layout offset plus the scroll position, so items lag behind and catch up instead of moving
 * rigidly. Touch input, through processTouchEvent or startScroll, scrollTo, fling and cancel,
 * moves a target scroll position. The caller then invokes update once per frame; it steps the
 * fling, snap and overscroll spring, steps each column's bodies inside an active window, lays out
 * further items as room opens below, and reports through the Updater until it returns false.
 * change merges a new IdentityList into the existing bodies, shifting the layout and adding
 * per-column tension so on-screen items do not jump. init must run before change or update, and
 * the updater must be set first because several paths call it without a null check.
 */
package com.larvalabs.widgets;

import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.animation.Interpolator;

import com.crashlytics.android.Crashlytics;
import com.larvalabs.AndroidUtils;
import com.larvalabs.MathUtils;
import com.larvalabs.flow.Identity;
import com.larvalabs.flow.IdentityList;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.interpolators.EaseOutCubicInterpolator;

import java.util.ArrayList;
import java.util.HashMap;

public class SpringScroller {

    /**
     * Default weight of a body's distance from the touched body in getSpringConstant; larger
     * values soften far bodies more, so they lag further behind.
     */
    public static final float SQUISH_FACTOR = 2.5f;

    /**
     * Divides the spring constant while the drawer is opening, so bodies follow at half stiffness
     * during that animation.
     */
    public static final float DRAWER_OPENING_K_FACTOR = 2f;

    public static final float TOLERANCE = 0.001f;

    public static final boolean PHYSICS_ON = true;

    public static final float MASS = 1.0f;
    public static final float K = 580.0f;
    public static final float DAMPING = 25.0f;
    public static final float FLING_DAMPING = 4.0f;

    public static final float OVER_SCROLL_K = 300.0f;
    public static final float OVER_SCROLL_DAMPING = 50.0f;

    public static final boolean LOG_CHANGES = false;

    /**
     * Fling speeds below this are zeroed in update so the scroll spring can come to rest instead
     * of creeping forever.
     */
    public static final double FLING_THRESHOLD = 0.01;

    public static final Interpolator YANK_INTERPOLATOR = new EaseOutCubicInterpolator();

    /**
     * update treats motion as settled once the highest body energy of a frame is at or below this
     * value.
     */
    private static final float ENERGY_THRESHOLD = 10.0f;

    /**
     * fling multiplies the release velocity by this, so a 1000 px/s release becomes 1500 px/s.
     */
    public static final float FLING_FACTOR = 1.5f;

    /**
     * Fraction of parentSize kept simulated beyond each screen edge; init turns 0.5 with a 1000 px
     * parent into the active window -500..1500.
     */
    private static final float ACTIVE_WINDOW = 0.5f;

    /**
     * START means the content is pulled past its top rest position, END past its bottom one.
     */
    public enum OverScrollState {
        NONE, START, END;
        boolean isOverScrolling() {
            return this != NONE;
        }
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
     * Receives everything update produces: per-body positions, the scroll position, overscroll
     * progress, and the stop and fling-speed events.
     */
    public static interface Updater {
        public void setPosition(String key, int index, int column, float pos, boolean drawerOpen, boolean drawerMoving);
        public void scrolledTo(float pos);
        public void overScrolled(OverScrollState overScrollState, float percent, boolean isDragging);
        public void overScrollStopped();
        public void movementStopped();
        public void flingThresholdCrossed(boolean movingFast);
    }

    /**
     * A per-column offset added to every body target in that column, which shrinks to zero as the
     * scroll position moves; change uses it to hold on-screen items still when items above the
     * screen are inserted or removed.
     */
    private static class Tension {
        /**
         * Tension consumed per pixel of scroll travel; adjust and balanceTensions give it the sign
         * of tension, so update shrinks tension toward zero.
         */
        float rate = 0.0f;
        float tension = 0.0f;
        float lastPosition = 0.0f;

        /**
         * Consumes tension by rate times the distance scrolled since the last call. For tension
         * -210 and rate -0.7, moving 100 px leaves -140; a step that would pass zero sets it to
         * exactly zero.
         */
        void update(float position) {
            if (tension != 0.0f) {
                float dy = Math.abs(position - lastPosition);
                // lastPosition only advances while tension is nonzero; adjust resets it whenever
                // new tension arrives.
                lastPosition = position;
                float change = rate * dy;
                if (Math.abs(change) > Math.abs(tension)) {
                    tension = 0.0f;
                } else {
                    tension -= change;
                }
            }
        }

        /**
         * Adds newTension and recomputes the rate so the combined tension is used up over the
         * shorter of the remaining distance and newDistance. From zero, adding -210 over 300 px
         * gives rate -0.7; adding another -90 over 500 px keeps the 300 px bound and gives rate
         * -300/300 = -1.
         */
        void adjust(float newTension, float newDistance, float newPosition) {
            float distance = Math.min(tension == 0.0f ? Float.MAX_VALUE : Math.abs(tension / rate), newDistance);
            tension += newTension;
            rate = tension / distance;
            lastPosition = newPosition;
        }
    }

    /**
     * One list item. home is its layout offset in content coordinates, pos its simulated screen
     * position, and updateBody pulls pos toward home plus column tension plus scrollPosition.
     */
    private static class Body {
        /**
         * Position in bodies. getSpringConstant looks the body up by this value, so change
         * renumbers every later body on each insert or removal.
         */
        int index;
        String key;
        float home;
        float pos;
        float vel;
        float size;
        /**
         * Stays -1 until the body is assigned a column; rebuildColumns skips bodies still at -1.
         */
        int column = -1;
        /**
         * Position within its column list; awakenBody finds neighbors through it.
         */
        int columnIndex;
        /**
         * Midpoint of the body, used as its distance reference in getSpringConstant.
         */
        float center;
        /**
         * False until the body is measured and placed in a column. init creates every body
         * unplaced, and checkConsistency expects placed bodies to come before unplaced ones in
         * each column.
         */
        boolean initialized = true;
        /**
         * True while the body is inside the active window and is stepped and reported each frame;
         * deactivated bodies are released through the adapter.
         */
        boolean active = false;

        private Body(int index, String key) {
            this.index = index;
            this.key = key;
            home = 0;
            pos = 0;
            vel = 0;
            size = 0;
        }

        @Override
        public String toString() {
            return "Key=" + key + ", Index=" + index + ", Column=" + column + " ColumnIndex=" + columnIndex + ", Home=" + home;
        }

    }

    /**
     * Every body in list order; change keeps each body's index field equal to its position here.
     */
    private ArrayList<Body> bodies;
    /**
     * Per-column body lists in top-to-bottom order, refilled from bodies by rebuildColumns.
     */
    private ArrayList<Body>[] columns;
    private Tension[] tensions;
    private Updater updater = null;
    /**
     * Target that every body springs toward. During a rubber-band drag, setOverScrolledPosition
     * moves it away from the raw finger position.
     */
    private float scrollPosition = 0.0f;
    /**
     * Raw scroll position before rubber-banding; overscroll percentages, tension decay and new
     * body placement are measured from it.
     */
    private float overScrollPosition = 0.0f;
    /**
     * Index into bodies of the body under the touch; spring stiffness falls off with distance from
     * it.
     */
    private int scrollingBody = 0;
    /**
     * Touch coordinate at the start of a drag; scrollTo measures the finger's travel from it.
     */
    private float startPosition = 0.0f;
    /**
     * Index of the next body in bodies that has not been laid out. update appends bodies from here
     * while a column has room, and it equals n once all are placed.
     */
    private int addIndex = 0;
    /**
     * Set when the last body is laid out. Bottom overscroll is only entered after that, since
     * bottomBoundary can still drop before then.
     */
    private boolean foundBottom = false;
    private float k;
    private float damping;
    private float flingDamping;
    private float border;
    private float gap;
    private float bottomGap = 0.0f;
    private float topGap = 0.0f;
    /**
     * Scroll position at the start of a drag; cancel returns to it and snapToNearestBody counts
     * hops from it.
     */
    private float startScroll = 0.0f;
    private float flingVelocity = 0.0f;
    private boolean isDragging = false;
    private boolean hasEnergy = false;
    private boolean snapping = false;
    private float snapPosition = 0.0f;
    /**
     * Scroll position at which the content rests at the top; only the refresh-mode methods set it.
     */
    private float topBoundary;
    private float topMargin = 0.0f;
    /**
     * Lowest scroll position, where the last body's bottom plus border and bottomGap meets the
     * parent's bottom edge. update only ever lowers it; change may reset it from the column
     * bottoms.
     */
    private float bottomBoundary;
    /**
     * isFlinging reports a fling only above this speed.
     */
    private float flingStopThreshold;
    private float overScrollK;
    private float overScrollDamping;
    /**
     * activeMin and activeMax bound the screen-coordinate window, half a parent size beyond each
     * edge, in which bodies stay active.
     */
    private float activeMin;
    private float activeMax;
    private OverScrollState overScrollMode = OverScrollState.NONE;
    private BodyAdapter bodyAdapter;
    /**
     * Seconds since the epoch at the end of the last update.
     */
    private double lastUpdate = 0;
    /**
     * Per column, the space between the column's last body and activeMax; update fills it with new
     * bodies.
     */
    private float[] deficits;
    private float mass;
    private int numColumns = 1;
    private long yankStartTime = 0L;
    private long yankTime = 0L;
    /**
     * Total size of the header bodies laid out so far; the first body of each column starts below
     * it.
     */
    private float headerHeight = 0.0f;
    private float flingThreshold = 0.0f;
    private boolean aboveFlingThreshold = false;
    /**
     * Round-robin cursor used by getNextInsertPoint.
     */
    private int nextInsertColumn;
    private boolean useGrid = false;
    /**
     * activeStart and activeEnd give each column's range of column indices treated as active.
     * update walks down from activeStart, and the position lookups search only this range.
     */
    private int[] activeStart;
    private int[] activeEnd;
    private float reloadSize;
    private float size;
    /**
     * Drawer item, kept outside bodies and built lazily in update from drawerKey. drawerSize is
     * its size plus border, truncated to whole pixels.
     */
    private Body drawer = null;
    private String drawerKey = null;
    private float parentSize;
    private int drawerSize = 0;
    private float drawerThreshold;
    private boolean drawerOpen = false;
    /**
     * closeDrawer sets drawerIsClosing and drawerWillClose together; drawerOpen stays true until
     * the list springs back above topBoundary or the overscroll settles.
     */
    private boolean drawerIsClosing = false;
    private boolean drawerIsOpening = false;
    private float refreshModeOffset = 0.0f;
    private boolean drawerWillClose = false;
    private VelocityTracker velocityTracker = null;
    private float squishFactor;
    /**
     * Sizes reported through checkSize, keyed by body key. update applies and removes each one
     * when it next walks that body while active.
     */
    private HashMap<String,Float> heightChecks = new HashMap<String,Float>();
    /**
     * Body count that change and rebuildColumns keep equal to bodies.size().
     */
    private int n;
    private IdentityList identityList;

    /**
     * The defaults are the public constants; configure replaces them. init replaces n with the
     * identity list size. The boundaries start at zero.
     */
    public SpringScroller(int n, float border, float gap, float flingStopThreshold) {
        // bodies starts empty; init creates one body per identity.
        bodies = new ArrayList<Body>(n);
        this.flingStopThreshold = flingStopThreshold;
        this.n = n;
        this.border = border;
        this.gap = gap;

        mass = MASS;
        k = K;
        damping = DAMPING;
        flingDamping = FLING_DAMPING;

        overScrollK = OVER_SCROLL_K;
        overScrollDamping = OVER_SCROLL_DAMPING;

        squishFactor = SQUISH_FACTOR;
    }

    /**
     * Replaces every spring parameter; the next update step reads the new values.
     */
    public void configure(float mass, float k, float damping, float flingDamping, float overScrollK, float overScrollDamping, float squishFactor) {
        this.mass = mass;
        this.k = k;
        this.damping = damping;
        this.flingDamping = flingDamping;
        this.overScrollK = overScrollK;
        this.overScrollDamping = overScrollDamping;
        this.squishFactor = squishFactor;
    }

    public void setSquishFactor(float squishFactor) {
        this.squishFactor = squishFactor;
    }

    /**
     * Sizes the per-column arrays and appends one unplaced body per identity. Nothing is measured
     * here; update measures and places bodies as they enter the active window.
     */
    public void init(float parentSize, int numColumns, BodyAdapter bodyAdapter, IdentityList identityList, float drawerThreshold) {
        this.parentSize = parentSize;
        this.drawerThreshold = drawerThreshold;
        Crashlytics.log(Log.DEBUG, "CHANGE", "SpringScroller initialized with identity list size of " + identityList.size());
        this.identityList = identityList;
        // With a 1000 px parent the active window is -500..1500.
        this.activeMin = -parentSize * ACTIVE_WINDOW;
        this.activeMax = parentSize * (1.0f + ACTIVE_WINDOW);
        this.numColumns = numColumns;
        deficits = new float[numColumns];
        columns = new ArrayList[numColumns];
        tensions = new Tension[numColumns];
        for (int i = 0; i < numColumns; i++) {
            columns[i] = new ArrayList<Body>();
            tensions[i] = new Tension();
        }
        activeStart = new int[numColumns];
        activeEnd = new int[numColumns];
        this.bodyAdapter = bodyAdapter;
        size = 0;
        n = identityList.size();
        for (int i = 0; i < n; i++) {
            Body body = new Body(i, identityList.get(i).key);
            body.initialized = false;
            bodies.add(body);
        }
    }

    public void setDrawerKey(String drawerKey) {
        this.drawerKey = drawerKey;
    }

    /**
     * Shifts the scroll position by the midpoint between the smallest and largest column tension
     * and subtracts that amount from every tension. Each body's target home + tension +
     * scrollPosition is unchanged, while the tensions end up centered on zero. With tensions -100
     * and 0 the midpoint is -50: scroll moves by -50 and the tensions become -50 and +50.
     */
    private void balanceTensions() {
        // Collects the smallest tension across the columns.
        float medianTension = Float.MAX_VALUE;
        float maxRate = 0.0f;
        float maxTension = -Float.MAX_VALUE;
        for (int i = 0; i < tensions.length; i++) {
            float tension = tensions[i].tension;
            Util.verbose("[BALANCE] Tension for #" + i + "=" + tension);
            maxRate = Math.max(Math.abs(tensions[i].rate), maxRate);
            medianTension = Math.min(medianTension, tension);
            maxTension = Math.max(maxTension, tension);
        }
        float medianPoint = (medianTension + maxTension) / 2;

        Util.verbose("[BALANCE] Adjusting by " + medianPoint + "...");
        scrollPosition += medianPoint;
        // overScrollPosition and startScroll move by the same amount, so a drag in progress
        // continues from the shifted origin.
        overScrollPosition += medianPoint;
        startScroll += medianPoint;
        for (int i = 0; i < tensions.length; i++) {
            Tension t = tensions[i];
            float newTension = t.tension - medianPoint;
            float newRate;
            // A column that had no tension takes the largest rate. Others keep their rate scaled
            // by the share of tension that remains, capped at that largest rate: rate -2 with
            // tension -100 becoming -50 gives 1. The sign then follows the new tension so it still
            // decays toward zero.
            if (t.tension == 0) {
                newRate = maxRate;
            } else {
                float adjustedRate = Math.abs(t.rate * Math.abs(newTension) / Math.abs(t.tension));
                newRate = Math.min(adjustedRate, maxRate);
            }
            newRate *= Math.signum(newTension);
            t.rate = newRate;
            t.tension = newTension;
            // Decay restarts from the current position.
            t.lastPosition = overScrollPosition;
            Util.verbose("[BALANCE] New Tension for #" + i + "=" + newTension + ", New Rate=" + newRate);
        }
    }

    /**
     * Walks the old and new lists in step. Equal identities advance both lists; a new key absent
     * from the old list is inserted; anything else removes the old entry. Layout is adjusted only
     * while every body reached so far is laid out, and past the first unplaced body only indices
     * shift. Afterward the columns, bottom boundary, tensions and overscroll state are recomputed
     * and one update runs.
     */
    public void change(IdentityList newList) {

        IdentityList oldList = identityList;

        // Sends list sizes, column sizes and the first five bodies and keys of each list to the
        // crash log.
        Crashlytics.log(Log.DEBUG, "CHANGE", "--- Change, old size is " + identityList.size() + ", new size is " + newList.size() + ", body count is " + bodies.size() + ".");
        for (int c = 0; c < columns.length; c++) {
            Crashlytics.log(Log.DEBUG, "CHANGE", "  - Column " + c + " size is " + columns[c].size() + ".");
        }
        Crashlytics.log(Log.DEBUG, "CHANGE", "First 5 bodies:");
        for (int c = 0, n = Math.min(5, bodies.size()); c < n; c++) {
            Crashlytics.log(Log.DEBUG, "CHANGE", "  - " + bodies.get(c));
        }

        Crashlytics.log(Log.DEBUG, "CHANGE", "First 5 old keys:");
        for (int c = 0, n = Math.min(5, oldList.size()); c < n; c++) {
            Crashlytics.log(Log.DEBUG, "CHANGE", "  - " + oldList.get(c));
        }

        Crashlytics.log(Log.DEBUG, "CHANGE", "First 5 new keys:");
        for (int c = 0, n = Math.min(5, newList.size()); c < n; c++) {
            Crashlytics.log(Log.DEBUG, "CHANGE", "  - " + newList.get(c));
        }

        // Iterate over the lists and keep track of adds and removes so that we can adjust the corresponding bodies.
        int oldIndex = 0;
        int newIndex = 0;

        boolean allInitialized = true;
        int oldSize = oldList.size();
        int newSize = newList.size();

        Log.v(WidgetConstants.TAG, "Old size is " + oldSize + ", new size is " + newSize);

        while (oldIndex < oldSize || newIndex < newSize) {
            Identity oldKey = oldIndex < oldSize ? oldList.get(oldIndex) : null;
            // bodies is read at newIndex because it already reflects the insertions and removals
            // made earlier in this walk.
            Body body = newIndex < bodies.size() ? bodies.get(newIndex) : null;
            if (allInitialized && (body == null || !body.initialized)) {
                allInitialized = false;   // From the first uninitialized body on, nothing is laid out yet.
            }
            Identity newKey = newIndex < newSize ? newList.get(newIndex) : null;

            if (oldKey != null && newKey != null && oldKey.equals(newKey)) {
                // All is well.
                if (oldKey.version != newKey.version) {
                    // Version mismatch, item has changed, but not added or removed.
                    if (allInitialized) {
                        Body changedBody = bodies.get(newIndex);
                        if (changedBody.initialized) {
                            // Only a version difference needs work: later bodies in the same
                            // column move by the change in measured size, so growing from 300 to
                            // 360 moves them 60 down.
                            float oldBodySize = changedBody.size;
                            float newBodySize = bodyAdapter.getItemSize(changedBody.key);
                            if (newBodySize != oldBodySize) {
                                float change = newBodySize - oldBodySize;
                                // Need to offset positions of all bodies after.
                                int column = changedBody.column;
                                for (int c = newIndex + 1; c < bodies.size(); c++) {
                                    Body bodyToChange = bodies.get(c);
                                    if (bodyToChange.column == column && bodyToChange.columnIndex > changedBody.columnIndex) {
                                        bodyToChange.home += change;
                                    }
                                }
                            }
                        }
                    }
                }

                oldIndex++;
                newIndex++;
                continue;
            } else if (newKey != null && oldList.find(newKey.key) == null) {
                // Added new key (not in old list)

                Log.v(WidgetConstants.TAG, "INSERTING at index " + newIndex + ", old index " + oldIndex);

                // A new body goes after the last earlier body of the chosen column; later bodies
                // in that column then move down by its size plus border.
                Body newBody = new Body(newIndex, newKey.key);
                newBody.initialized = allInitialized;
                if (allInitialized) {
                    float newBodySize = bodyAdapter.getItemSize(newBody.key);
                    Log.v(WidgetConstants.TAG, "Size is " + newBodySize + ".");
                    int column;
                    // Grid mode fills the column with the fewest bodies; otherwise columns are
                    // taken in rotation.
                    if (useGrid) {
                        column = getNextGridPosition();
                    } else {
                        column = getNextInsertPoint();
                    }
                    Log.v(WidgetConstants.TAG, "Inserting into column " + column);
                    int insertAfterColumnIndex = -1;
                    Body insertAfterBody = null;

                    // Find spot in columns to insert, and find new physical location at bottom of column.
                    for (int i = 0; i < newIndex && i != n; i++) {
                        // The last earlier body found in the target column becomes the one to
                        // insert after; if there is none, the column starts with this body.
                        Body thisBody = bodies.get(i);
                        if (thisBody.column == column) {
                            insertAfterBody = bodies.get(i);
                            insertAfterColumnIndex = insertAfterBody.columnIndex;
                        }
                    }
                    float spot;
                    // At the top of a column or after a header, the new body starts at
                    // headerHeight. Otherwise it follows its predecessor with one border between:
                    // home 400, size 300 and border 10 give 710.
                    if (insertAfterBody == null || bodyAdapter.isHeader(insertAfterBody.key)) {
                        spot = headerHeight;
                    } else {
                        spot = insertAfterBody.home + insertAfterBody.size + border;
                    }
                    insertAfterColumnIndex++;
                    Log.v(WidgetConstants.TAG, "Column index is " + insertAfterColumnIndex);

                    // Offset all bodies after the new one in the column
                    for (int c = newIndex; c < bodies.size(); c++) {
                        Body laterBody = bodies.get(c);
                        // Every later body's index grows by one, matching its position once the
                        // new body is inserted below.
                        laterBody.index++;
                        if (laterBody.column == column && laterBody.columnIndex >= insertAfterColumnIndex) {
                            laterBody.columnIndex++;
                            laterBody.home += border + newBodySize;
                            laterBody.center += border + newBodySize;
                        }
                    }
                    // Adjust current scrolling index
                    if (scrollingBody >= newIndex) {
                        // Keeps the touch reference on the same item.
                        scrollingBody++;
                    }

                    // Set up to insert new body into proper place in list.
                    newBody.home = spot;
                    newBody.size = newBodySize;
                    newBody.column = column;
                    newBody.columnIndex = insertAfterColumnIndex;
                    newBody.center = newBody.home + newBodySize / 2.0f;
                    // The new body starts at its home offset from overScrollPosition rather than
                    // at 0, so it does not fly in.
                    newBody.pos = newBody.home + overScrollPosition;
                    // Add tension if the new body is above the visible area.
                    Log.v(WidgetConstants.TAG, "Old column size was " + columns[column].size());
                    columns[column].add(insertAfterColumnIndex, newBody);

                    // A body wholly above the screen adds negative tension equal to its size plus
                    // border. This cancels the downward shift just given to later bodies, so the
                    // visible ones stay put, and it decays over the distance to that body. Size
                    // 200, border 10 and a bottom at -300 give tension -210 over 300 px.
                    if (newBody.pos + newBody.size < 0) {
                        float tensionChange = -(newBodySize + border);
                        float distance = -(newBody.pos + newBody.size);
                        Log.v(WidgetConstants.TAG, "Adding tension = " + tensionChange + " distance = " + distance);
                        tensions[column].adjust(tensionChange, distance, overScrollPosition);
                    } else if (newBody.pos > parentSize) {
                        Log.v(WidgetConstants.TAG, "No tension added, below current scroll.");
                    } else {
                        Log.v(WidgetConstants.TAG, "No tension added, visible.");
                        // A body inserted on screen is active at once; one inserted below the
                        // screen stays inactive until update reaches it.
                        newBody.active = true;
                    }
                } else {
                    // Not laid out yet, only the indices of the following bodies shift.
                    for (int c = newIndex; c < bodies.size(); c++) {
                        Body moveDownBody = bodies.get(c);
                        moveDownBody.index++;
                    }

                }
                Util.verbose("BODY IN AT " + newIndex);
                bodies.add(newIndex, newBody);
                n++;

                Log.v(WidgetConstants.TAG, "Index=" + newIndex + ", Add Index=" + addIndex);
                // addIndex moves with an insertion at or before it, so it still names the same
                // unplaced body.
                if (newIndex <= addIndex) {
                    addIndex++;
                }
                newIndex++;
                continue;
            } else {
                // Removed key
                Log.v(WidgetConstants.TAG, "DELETING at index " + newIndex + ", old index " + oldIndex);

                // With no body at newIndex, the get below throws; before that, the old and new
                // keys within 100 positions on either side are written to the crash log.
                if (newIndex >= bodies.size()) {
                    int maxKeys = Math.max(oldList.size(), newList.size());
                    Crashlytics.log(Log.DEBUG, "CHANGE", "Crashing! Max keys is " + maxKeys + ".");
                    int start = Math.max(0, newIndex - 100);
                    int end = Math.min(newIndex + 100, maxKeys);
                    for (int c = start; c < end; c++) {
                        Identity oldK, newK;
                        if (oldList.size() > c) {
                            oldK = oldList.get(c);
                        } else {
                            oldK = null;
                        }
                        if (newList.size() > c) {
                            newK = newList.get(c);
                        } else {
                            newK = null;
                        }
                        Crashlytics.log(Log.DEBUG, "CHANGE", "" + c + "," + oldK + "," + newK);
                    }
                    Crashlytics.log(Log.DEBUG, "CHANGE", "Done.");

                }
                // Item Removed
                Body deletedBody = bodies.get(newIndex);
                if (allInitialized) {
                    float oldBodySize = deletedBody.size;
                    int column = deletedBody.column;
                    // Offset all bodies after the deleted one in the column
                    for (int c = newIndex + 1; c < bodies.size(); c++) {
                        // Later bodies are renumbered, and those below it in its column move up by
                        // its size plus border.
                        Body laterBody = bodies.get(c);
                        laterBody.index--;
                        if (laterBody.column == column && laterBody.columnIndex > deletedBody.columnIndex) {
                            laterBody.columnIndex--;
                            laterBody.home -= border + oldBodySize;
                        }
                    }
                    // At index 0 the next body takes the removed one's place.
                    if (scrollingBody >= newIndex && scrollingBody > 0) {
                        scrollingBody--;
                    }
                    // The body is removed from its column by identity, not by position.
                    columns[deletedBody.column].remove(deletedBody);
                    // Add tension
                    if (deletedBody.pos + deletedBody.size < 0) {
                        // Removing a body wholly above the screen adds the opposite, positive
                        // tension, holding the visible bodies in place while the gap closes as the
                        // user scrolls.
                        tensions[column].adjust(border + oldBodySize, -(deletedBody.pos + deletedBody.size), overScrollPosition);
                    } else if (deletedBody.pos <= parentSize) {
                        // Visible, no tension change.
                    }
                } else {
                    // Only indices shift. n still counts the removed body here, so the loop
                    // reaches every later one.
                    for (int c = newIndex + 1; c < n; c++) {
                        Body laterBody = bodies.get(c);
                        laterBody.index--;
                    }
                }

                Util.verbose("BODY OUT AT " + newIndex);
                bodies.remove(newIndex);
                n--;
                if (newIndex <= addIndex) {
                    addIndex--;
                }
                oldIndex++;
            }
        }

        // Rebuilds columns from bodies, which also recomputes n and addIndex after the edits
        // above.
        rebuildColumns();

        // Check for bottom change
        if (!bodies.isEmpty() && bodies.get(bodies.size() - 1).initialized) {
            // With the last body laid out, bottomBoundary becomes the lowest of the column bottom
            // rest positions. A column ending at 1700 with border 10, a 1000 px parent and no
            // bottomGap gives -710.
            Util.log("Looking for new bottom, currently " + bottomBoundary);
            float candidate = 0.0f;
            for (int col = 0; col < numColumns; col++) {
                if (columns[col].size() > 0) {
                    Body lastBody = columns[col].get(columns[col].size() - 1);
                    if (lastBody.initialized) {
                        candidate = Math.min(candidate, -(lastBody.home + lastBody.size + border) + parentSize - bottomGap);
                        Util.log("New bottom candidate: " + candidate);
                    }
                }
            }

            // If the screen isn't full of content, just leave it as is.
            if (candidate < 0) {
                bottomBoundary = candidate;
            }

        }

        // Reports any body whose key no longer matches the new list.
        checkIdentities(newList);

        identityList = newList;

        // Tensions are centered after the edits so no single column carries the whole offset.
        balanceTensions();

        checkOverScroll();
        update();
    }

    /**
     * Compares each body key with the key at the same position in newList. On the first mismatch,
     * or with the first five keys of each side when the counts differ, it logs a non-fatal
     * exception to the crash reporter. Nothing is changed or thrown.
     */
    private void checkIdentities(IdentityList newList) {
        boolean fail = false;
        String failInfo = "";
        if (bodies.size() == newList.size()) {
            for (int i = 0; i < bodies.size(); i++) {
                Body body = bodies.get(i);
                Identity newKey = newList.get(i);
                if (!body.key.equals(newKey.key)) {
                    fail = true;
                    failInfo = "Keys at position #" + i + " don't match: body is '" + body.key + "' vs. identity is '" + newKey.key + "'.";
                    break;
                }
            }
        } else {
            fail = true;
            failInfo = "List sizes aren't the same!\n";
            int numKeys = Math.min(5, bodies.size());
            StringBuilder bodyKeysInspect = new StringBuilder();
            for (int i = 0; i < numKeys; i++) {
                if (i > 0) bodyKeysInspect.append(", ");
                bodyKeysInspect.append(bodies.get(i).key);
            }
            failInfo += "Bodies:     " + bodyKeysInspect + "\n";
            numKeys = Math.min(5, newList.size());
            StringBuilder newKeysInspect = new StringBuilder();
            for (int i = 0; i < numKeys; i++) {
                if (i > 0) newKeysInspect.append(", ");
                newKeysInspect.append(newList.get(i).key);
            }
            failInfo += "Identities: " + newKeysInspect + "\n";
        }
        if (fail) {
            Util.log("Check identities failed!");
            RuntimeException exception = new RuntimeException(failInfo);
            Crashlytics.logException(exception);
        }
    }

    /**
     * Checks the laid-out bodies of each column: none may follow an unplaced body, list and column
     * indices must strictly increase, and each home must equal the running sum of sizes plus
     * borders. Column 0 starts at 0; other columns start after the first body's size plus border.
     * It returns false at the first violation and needs at least one body.
     */
    public boolean checkConsistency() {
        float bodyHeaderSize = bodies.get(0).size;
        for (int col = 0; col < numColumns; col++) {
            // Check column consistency for index and column index
            ArrayList<Body> column = columns[col];
            int lastIndex = -1;
            int lastColumnIndex = -1;
            float nextPos;
            if (col == 0) {
                nextPos = 0;
            } else {
                nextPos = bodyHeaderSize + border;
            }
            boolean foundInactive = false;
            for (int i = 0; i < column.size(); i++) {
                Body lastBody = column.get(i);
                if (lastBody.initialized) {
                    if (foundInactive) {
                        Util.log("INCONSISTENT - Active body after an inactive one!");
                        return false; // active after inactive
                    }
                    if (lastBody.index <= lastIndex) {
                        Util.log("INCONSISTENT - Indices aren't increasing.");
                        return false; // indices aren't increasing.
                    }
                    lastIndex = lastBody.index;
                    if (lastBody.columnIndex <= lastColumnIndex) {
                        Util.log("INCONSISTENT - Column indices aren't increasing.");
                        return false; // column indices aren't increasing.
                    }
                    lastColumnIndex = lastBody.columnIndex;
                    if (lastBody.home != nextPos) {
                        Util.log("INCONSISTENT - Position is wrong, is " + lastBody.home + ", should be " + nextPos + ".");
                        return false;
                    }
                    nextPos += lastBody.size + border;
                } else {
                    foundInactive = true;
                }
            }

        }
        return true;
    }

    /**
     * Walks two lists in step the same way change does and logs a warning wherever the two current
     * keys differ although both exist in both lists, meaning a key moved; it changes no state.
     */
    public void checkOrdering(IdentityList oldList, IdentityList newList) {
        // Iterate over the lists and report keys that appear in both lists in a different order.
        int oldIndex = 0;
        int newIndex = 0;

        int oldSize = oldList.size();
        int newSize = newList.size();

        while (oldIndex < oldSize || newIndex < newSize) {
            Identity oldKey = oldIndex < oldSize ? oldList.get(oldIndex) : null;
            Identity newKey = newIndex < newSize ? newList.get(newIndex) : null;

            if (oldKey != null && newKey != null && oldKey.equals(newKey)) {
                // All is well.
                newIndex++;
                oldIndex++;
                continue;
            } else {
                if (oldKey != null && newKey != null) {
                    Identity newKeyInOld = oldList.find(newKey.key);
                    Identity oldKeyInNew = newList.find(oldKey.key);
                    if (newKeyInOld != null && oldKeyInNew != null) {
                        Crashlytics.log(Log.WARN, "CHANGE", "Ordering problem found in lists at position " + oldIndex + ", " + newIndex + " : old=" + oldKey + ", new=" + newKey);
                    }
                }

                if (newKey != null && oldList.find(newKey.key) == null) {
                    // Added new key (not in old list)
                    newIndex++;
                } else {
                    // Removed key
                    oldIndex++;
                }
            }
        }
    }

    /**
     * Refills every column from bodies in list order, renumbers columnIndex, and sets addIndex to
     * the first unplaced body, or to n when every body is placed. The active ranges are then
     * clamped into each column; an empty column gets activeStart 0.
     */
    private void rebuildColumns() {
        n = bodies.size();
        // Recompute columns.
        for (int col = 0; col < columns.length; col++) {
            ArrayList<Body> column = columns[col];
            column.clear();
        }
        boolean addIndexFound = false;
        addIndex = n;
        int counter = 0;
        for (Body body : bodies) {
            if (!body.initialized && !addIndexFound) {
                addIndex = counter;
                addIndexFound = true;
            }
            // Bodies with no column yet are left out of every column.
            if (body.column >= 0) {
                int columnIndex = columns[body.column].size();
                columns[body.column].add(body);
                body.columnIndex = columnIndex;
            }
            counter++;
        }
        // Bodies remain to be added, so the bottom is not known yet.
        if (addIndex < n) {
            foundBottom = false;
        }
        for (int col = 0; col < columns.length; col++) {
            if (activeStart[col] >= columns[col].size()) {
                activeStart[col] = columns[col].size() - 1;
            }
            if (activeEnd[col] > columns[col].size()) {
                activeEnd[col] = columns[col].size();
            }
            if (activeStart[col] < 0) {
                activeStart[col] = 0;
            }
        }
    }

    public void setBottomGap(float bottomGap) {
        this.bottomGap = bottomGap;
    }

    public void setTopGap(float topGap) {
        this.topGap = topGap;
    }

    /**
     * Shifts every body's home by the change in margin; going from 0 to 48 moves each body 48
     * down. topBoundary is left as it is.
     */
    public void setTopMargin(float topMargin) {
        if (this.topMargin != topMargin) {
            float offset = topMargin - this.topMargin;
            this.topMargin = topMargin;
            for (Body body : bodies) {
                body.home += offset;
            }
        }
    }

    public boolean isDragging() {
        return isDragging;
    }

    public boolean isFlinging() {
        boolean fling = Math.abs(flingVelocity) > flingStopThreshold;
        Util.log("Fling Velocity: " + flingVelocity + ", flinging?" + fling);
        return fling;
    }

    /**
     * Places every body at scrollPosition plus its home with zero velocity, ignoring column
     * tension, and leaves only the first body active. The active ranges reset to 0, so the next
     * update walks each column from its top.
     */
    public void forceTo(float newPosition) {
        // This changes positions instantly, without any spring movement.
        this.scrollPosition = newPosition;
        overScrollPosition = scrollPosition;
        for (int i = 0; i < n; i++) {
            Body body = bodies.get(i);
            body.pos = scrollPosition + body.home;
            body.vel = 0;
            body.active = i == 0;
        }
        for (int c = 0; c < numColumns; c++) {
            activeStart[c] = 0;
            activeEnd[c] = 0;
        }
    }

    /**
     * With the drawer open, the top rest position sits drawerSize lower.
     */
    public void quickToTop(float speedFactor) {
        if (drawerOpen) {
            quickTo(topBoundary + drawerSize, speedFactor);
        } else {
            quickTo(topBoundary, speedFactor);
        }
    }

    /**
     * Compares exactly, so a position a fraction off the boundary does not count as the top.
     */
    public boolean isAtTop() {
        if (drawerOpen) {
            return scrollPosition == topBoundary + drawerSize;
        } else {
            return scrollPosition == topBoundary;
        }
    }

    /**
     * Jumps to within speedFactor of target, clamped to the scroll bounds, and lets the springs
     * cover the rest. From -5000 toward 0 with speedFactor 500, the list jumps to -500 if
     * bottomBoundary allows, then animates the last 500.
     */
    public void quickTo(float target, float speedFactor) {
        flingVelocity = 0.0f;
        boolean goingDown = Math.signum(scrollPosition - target) > 0.0f;
        float newScrollPosition;
        if (goingDown) {
            newScrollPosition = Math.min(Math.min(target + speedFactor, scrollPosition), topBoundary);
        } else {
            newScrollPosition = Math.max(Math.max(target - speedFactor, scrollPosition), bottomBoundary);
        }
        forceTo(newScrollPosition);
        moveTo(target);
        // The body at the target becomes the squish center, or the first body if none covers it.
        scrollingBody = getIndexForPosition(target, 0, true);  // Used for squish calcs.
    }

    public void forceToEnd() {
        forceTo(bottomBoundary);
    }

    /**
     * Sets only the target; bodies reach it by springing in update.
     */
    public void moveTo(float newPosition) {
        this.scrollPosition = newPosition;
        overScrollPosition = scrollPosition;
    }

    public void setUpdater(Updater updater) {
        this.updater = updater;
    }

    /**
     * Remeasures the drawer. drawerSize truncates to whole pixels, so a size of 123.6 plus border
     * 10 becomes 133.
     */
    public void drawerResized() {
        if (drawer != null) {
            drawer.size = bodyAdapter.getItemSize(drawer.key);
            drawerSize = (int) (drawer.size + border);
            if (drawerOpen && !drawerIsClosing) {
                // An open drawer rests at its new open position, so it grows and shrinks downward.
                moveTo(topBoundary + drawerSize);
            }
            checkOverScroll();
        }
    }

    /**
     * Clearing the drawer makes the next update rebuild it from drawerKey.
     */
    public void drawerChanged() {
        drawer = null;
    }

    public void toggleDrawer() {
        Util.log("Toggle drawer. Open: " + drawerOpen + ", Will close: " + drawerWillClose + ", Is closing: " + drawerIsClosing);
        if (!drawerOpen || drawerIsClosing) {
            Util.log("- (toggle) Opening.");
            openDrawer();
        } else {
            Util.log("- (toggle) Closing.");
            closeDrawer();
        }
    }

    public void drawerCompletedOpening() {
        drawerIsOpening = false;
    }

    /**
     * Opening while a close is running reverses it. Velocity left over from the close is dropped,
     * so the list rests exactly at the open position that isAtTop checks for.
     */
    public void openDrawer() {
        if (!drawerOpen || drawerIsClosing) {
            drawerWillClose = false;
            drawerOpen = true;
            drawerIsOpening = true;
            drawerIsClosing = false;
            flingVelocity = 0.0f;
            moveTo(topBoundary + drawerSize);
        }
    }

    /**
     * Forcing START overscroll makes update spring the list back to topBoundary, because
     * drawerWillClose drops the drawer from the rest position.
     */
    public void closeDrawer() {
        if (drawerOpen && !drawerIsClosing) {
            drawerWillClose = true;
            drawerIsClosing = true;
            overScrollMode = OverScrollState.START;
        }
    }

    /**
     * The drawer body sits outside bodies with index -1 and home 0, so update's column walks never
     * step it.
     */
    private void setupDrawer() {
        drawer = new Body(-1, drawerKey);
        drawer.size = bodyAdapter.getItemSize(drawer.key);
        drawerSize = (int) (drawer.size + border);
        drawer.initialized = true;
        drawer.home = 0;
        drawer.pos = Math.min(scrollPosition, 0.0f);
    }

    public boolean hasFeedBodies() {
        return bodies != null && bodies.size() > 1;
    }

    /**
     * Position of the second body, or -1 when there are fewer than two bodies.
     */
    public float getTopFeedBodyPosition() {
        if (hasFeedBodies()) {
            return bodies.get(1).pos;
        } else {
            return -1;
        }
    }

    /**
     * Activates a body and gives it a home and position. An unplaced body is first measured and
     * appended to its column, and the first body of an empty column starts on screen at
     * scrollPosition plus headerHeight. Otherwise the body sits one border beyond a neighbor, the
     * next body when walking up and the previous one when walking down. It copies that neighbor's
     * velocity, so it moves with the column instead of starting from rest.
     */
    private void awakenBody(Body body, boolean doingAbove) {
        boolean isHeader = bodyAdapter.isHeader(body.key);
        boolean first = false;
        ArrayList<Body> column;
        if (!body.initialized) {
            body.size = bodyAdapter.getItemSize(body.key);
            body.initialized = true;
            body.home = headerHeight;
            if (!isHeader) {
                // A border separates non-header bodies from what precedes them.
                body.home += border;
            }
            body.home += topMargin;
            column = columns[body.column];
            if (column.size() == 0) {
                first = true;
                if (isHeader) {
                    body.pos = scrollPosition + headerHeight;
                } else {
                    body.pos = scrollPosition + headerHeight;
                    // The first non-header body of a column sits directly at headerHeight plus
                    // topMargin, with no leading border.
                    body.home -= border;
                }
            }
            if (isHeader) {
                // Each header pushes the start of later columns down by its size.
                headerHeight += body.size;
            }
            body.columnIndex = column.size();
            column.add(body);
        } else {
            column = columns[body.column];
            // A placed body alone in its column snaps to scrollPosition.
            first = column.size() == 1;
            if (first) {
                body.pos = scrollPosition;
            }
        }
        if (!first) {
            float deltaHome = 0;
            Body aNeighbor = null;
            // Set body pos based on its neighbor's position
            if (doingAbove) {
                if (body.columnIndex < column.size() - 1) {
                    Body toBody = column.get(body.columnIndex + 1);
                    aNeighbor = toBody;
                    if (isHeader) {
                        deltaHome = -body.size;
                    } else {
                        deltaHome = -body.size - border;
                    }
                }
            } else {
                if (body.columnIndex > 0) {
                    Body fromBody = column.get(body.columnIndex - 1);
                    aNeighbor = fromBody;
                    // No border follows a header. With the previous body at home 400, size 300 and
                    // border 10, this body's home becomes 710 and its pos sits 310 below the
                    // neighbor's.
                    if (bodyAdapter.isHeader(fromBody.key)) {
                        deltaHome = fromBody.size;
                    } else {
                        deltaHome = fromBody.size + border;
                    }
                }
            }
            if (aNeighbor != null) {
                body.home = aNeighbor.home + deltaHome;
                body.pos = aNeighbor.pos + deltaHome;
                body.vel = aNeighbor.vel;
            }
        }
        body.active = true;
    }

    public float getFlingThreshold() {
        return flingThreshold;
    }

    public void setFlingThreshold(float threshold) {
        Log.d(WidgetConstants.TAG, "Fling threshold now " + threshold);
        this.flingThreshold = threshold;
    }

    public void setUseGrid(boolean useGrid) {
        this.useGrid = useGrid;
    }

    /**
     * The column with the fewest bodies wins; ties go to the lowest column.
     */
    public int getNextGridPosition() {
        int bestColumn = 0;
        int bestColumnSize = Integer.MAX_VALUE;
        for (int col = 0; col < columns.length; col++) {
            int thisSize = columns[col].size();
            if (thisSize < bestColumnSize) {
                bestColumn = col;
                bestColumnSize = thisSize;
            }
        }
        return bestColumn;
    }

    /**
     * Cycles through the columns; with 3 columns it returns 0, 1, 2, 0 and so on.
     */
    public int getNextInsertPoint() {
        int retVal = nextInsertColumn;
        nextInsertColumn = (nextInsertColumn + 1) % numColumns;
        return retVal;
    }

    /**
     * Advances the simulation by one fixed 1/60 s step regardless of elapsed time, reports through
     * the updater, and returns whether another frame is needed. The order matters: the scroll
     * spring moves scrollPosition first; then each column's tension decays and its bodies are
     * stepped down from activeStart and up above it; then new bodies fill columns with room; last,
     * the energy check decides whether to stop.
     */
    public boolean update() {
        final long systemTime = System.currentTimeMillis();
        final double curTime = systemTime / 1000.0;
        int movementCounter = 0;

        // A negative lastUpdate only requests another frame without stepping.
        if (lastUpdate < 0) {

            hasEnergy = true;

        } else {

            // The drawer body is built on the first frame after drawerKey is set or drawerChanged
            // clears it.
            if (drawerKey != null && drawer == null) {
                setupDrawer();
                if (drawerOpen) {
                    moveTo(topBoundary + drawerSize);
                }
            }

            float dt = 1.0f / 60.0f;
            // By operator precedence, any fling velocity runs this block even while dragging, but
            // snapping and overscroll run it only once the finger is up.
            if (Math.abs(flingVelocity) > 0 || (snapping || overScrollMode.isOverScrolling()) && !isDragging) {
                // Spring the scroll position toward its target while flinging, snapping or over scrolling.

                float relativeDistance;
                // The restoring distance is measured from the snap target, from the top rest
                // position (lower by drawerSize while the drawer stays open), or from
                // bottomBoundary.
                if (snapping) {
                    relativeDistance = scrollPosition - snapPosition;
                } else if (overScrollMode == OverScrollState.START) {
                    if (drawerOpen && !drawerWillClose) {
                        relativeDistance = scrollPosition - topBoundary - drawerSize;
                    } else {
                        relativeDistance = scrollPosition - topBoundary;
                    }
                } else if (overScrollMode == OverScrollState.END) {
                    relativeDistance = scrollPosition - bottomBoundary;
                } else {
                    // No restoring force.
                    relativeDistance = 0;
                }
                // Explicit step: position moves by the old velocity, then velocity changes by
                // force over mass. A list resting 100 px past the top with overScrollK 300 gains
                // -500 px/s in one frame.
                float restorationForce = -relativeDistance * overScrollK;
                // Overscroll and snapping damp with overScrollDamping; a free fling decays with
                // flingDamping.
                float frictionForce = -(overScrollMode.isOverScrolling() || snapping ? overScrollDamping : flingDamping) * flingVelocity;
                float totalForce = restorationForce + frictionForce;
                float dScrollPosition = dt * flingVelocity;
                float dScrollVelocity = dt * totalForce / mass;
                flingVelocity += dScrollVelocity;
                if (Math.abs(flingVelocity) < FLING_THRESHOLD) {
                    flingVelocity = 0;
                }
                scrollPosition += dScrollPosition;
                overScrollPosition = scrollPosition;

                // A fling that carries the list past the top, or past the bottom once the bottom
                // is known, starts the matching overscroll spring on the next frame.
                if (overScrollMode == OverScrollState.NONE) {
                    if (drawerOpen && !drawerWillClose && scrollPosition > topBoundary + drawerSize) {
                        overScrollMode = OverScrollState.START;
                    } else if ((!drawerOpen || drawerWillClose) && scrollPosition > topBoundary) {
                        overScrollMode = OverScrollState.START;
                    } else if (scrollPosition < bottomBoundary && foundBottom) {
                        overScrollMode = OverScrollState.END;
                    }
                }

            }

            // The percent is the distance past the boundary over parentSize; 250 px past the top
            // of a 1000 px parent reports 0.25.
            if (overScrollMode != OverScrollState.NONE) {
                float overscrollPercent;
                if (overScrollMode == OverScrollState.START) {
                    if (drawerOpen) {
                        overscrollPercent = (overScrollPosition - topBoundary - drawerSize) / parentSize;
                    } else {
                        overscrollPercent = (overScrollPosition - topBoundary) / parentSize;
                    }
                } else {
                    overscrollPercent = (bottomBoundary - overScrollPosition) / parentSize;
                }
                updater.overScrolled(overScrollMode, overscrollPercent, isDragging);
            }

            float vSquared = flingVelocity * flingVelocity;
            float highEnergy = 0.0f;
            float highVel = 0.0f;

            // Update scroll position in any animated widgets
            updater.scrolledTo(overScrollPosition);

            // A closing drawer counts as closed as soon as the list passes above topBoundary.
            if (drawerOpen && drawerWillClose && scrollPosition < topBoundary) {
                drawerOpen = false;
            }

            for (int col = 0; col < numColumns; col++) {

                // Update tensions with time
                tensions[col].update(overScrollPosition);

                // Recomputed at the end of this column's walks.
                deficits[col] = 0.0f;
                float columnBottom = 0.0f;
                ArrayList<Body> colm = columns[col];
                int colSize = colm.size();
                // Size correction accumulated from heightChecks in this column; every later active
                // body's home moves by it.
                float dComb = 0.0f;
                boolean hasFailedCheck = false;
                // Walk down the column from the first active body.
                for (int i = activeStart[col]; i < colSize; i++) {
                    Body body = colm.get(i);
                    if (body.active) {
                        // The shift is applied before this body's own check, so a body moves only
                        // for corrections made to bodies above it.
                        body.home += dComb;
                        Float checkedSize = heightChecks.get(body.key);
                        if (checkedSize != null) {
                            // A reported size that differs from the stored one moves every later
                            // body in the column by the difference; a body growing from 300 to 320
                            // pushes those below it down 20.
                            if (checkedSize != body.size) {
                                Util.log("[SIZECHECK] failed! Fixing. Delta=" + dComb);
                                if (!hasFailedCheck) {
                                    Crashlytics.logException(new RuntimeException("Size check failed and fixed! Delta=" + dComb));
                                    hasFailedCheck = true;
                                }
                                dComb += checkedSize - body.size;
                                body.size = checkedSize;
                            }
                            // The check is consumed whether or not it matched.
                            heightChecks.remove(body.key);
                        }
                    } else {
                        // An inactive body reached on the way down is woken below its predecessor
                        // and may lower the bottom boundary.
                        awakenBody(body, false);
                        bottomBoundary = Math.min(bottomBoundary, -(body.home + body.size + border) + parentSize - bottomGap);  // Always watch for bottom
                    }

                    float energy = updateBody(systemTime, dt, vSquared, body);
                    if (energy > highEnergy) {
                        highEnergy = energy;
                    }

                    if (Math.abs(body.vel) > highVel) {
                        highVel = Math.abs(body.vel);
                    }

                    float bodyTop = body.pos;
                    float bodyBottom = body.pos + body.size;
                    columnBottom = bodyBottom;
                    // A body wholly outside the window is released, except the column's first body
                    // when it is above and its last body when it is below.
                    if ((bodyBottom < activeMin && i > 0) || (bodyTop > activeMax && i < colSize - 1)) {
                        body.active = false;
                        bodyAdapter.releaseItem(body.key);
                        // Leaving above moves activeStart past this body; leaving below lowers
                        // activeEnd to it.
                        if (bodyBottom < activeMin) {
                            activeStart[col] = i + 1;
                        } else {
                            if (activeEnd[col] > i) {
                                activeEnd[col] = i;
                            }
                        }
                    } else {
                        updater.setPosition(body.key, body.index, body.column, body.pos, drawerOpen, drawerIsClosing || drawerIsOpening);
                        movementCounter++;
                        if (i > activeEnd[col]) {
                            activeEnd[col] = i;
                        }
                    }
                }

                // Walk up the column from the first active body, waking bodies above it.
                if (colm.size() > 0) {
                    if (activeStart[col] >= colm.size()) {
                        activeStart[col] = colm.size() - 1;
                    }
                    // Walking up stops at the first body wholly above the window and releases it,
                    // so the walk ends one body past the window.
                    for (int i = activeStart[col] - 1; i >= 0; i--) {
                        Body body = colm.get(i);
                        if (!body.active) {
                            awakenBody(body, true);
                        }

                        float energy = updateBody(systemTime, dt, vSquared, body);
                        if (energy > highEnergy) {
                            highEnergy = energy;
                        }

                        if (Math.abs(body.vel) > highVel) {
                            highVel = Math.abs(body.vel);
                        }

                        float bodyBottom = body.pos + body.size;
                        if (bodyBottom < activeMin && i > 0) {
                            body.active = false;
                            bodyAdapter.releaseItem(body.key);
                            break;
                        } else {
                            updater.setPosition(body.key, body.index, body.column, body.pos, drawerOpen, drawerIsClosing || drawerIsOpening);
                            movementCounter++;
                            // activeStart follows the topmost body still inside the window.
                            activeStart[col] = i;
                        }
                    }
                }
                // Space left below the column's last stepped body down to activeMax; an empty
                // column reports the whole of activeMax.
                deficits[col] = activeMax - columnBottom;
            }

            // Without a grid, the column with the most room is fed. With activeMax 1500 and column
            // bottoms at 1200 and 900, column 1 (deficit 600) goes first; after a 400 px body its
            // deficit is 200, so column 0 with 300 is next.
            int addColumn;
            if (useGrid) {
                addColumn = getNextGridPosition();
            } else {
                addColumn = AndroidUtils.findMax(deficits);
            }
            while (addIndex < n && deficits[addColumn] > 0) {
                Body newBody = bodies.get(addIndex);
                addIndex++;

                // Placing the last body fixes the bottom, which enables bottom overscroll.
                if (addIndex == n) {
                    foundBottom = true;
                }

                // Initialize body if needed
                newBody.column = addColumn;
                // awakenBody reads the column assigned just above.
                awakenBody(newBody, false);
                deficits[addColumn] = deficits[addColumn] - newBody.size;
                activeEnd[addColumn]++;

                //Update the bottom boundary
                bottomBoundary = Math.min(bottomBoundary, -(newBody.home + newBody.size + border) + parentSize - bottomGap);

                float pos = newBody.pos;
                // Only a new body that starts within activeMax is stepped this frame.
                if (pos <= activeMax) {
                    float energy = updateBody(systemTime, dt, vSquared, newBody);
                    if (energy > highEnergy) {
                        highEnergy = energy;
                        updater.setPosition(newBody.key, newBody.index, newBody.column, newBody.pos, drawerOpen, drawerIsClosing || drawerIsOpening);
                        movementCounter++;
                    }
                    if (newBody.columnIndex > activeEnd[addColumn]) {
                        activeEnd[addColumn] = newBody.columnIndex;
                    }
                }

                if (useGrid) {
                    addColumn = getNextGridPosition();
                } else {
                    addColumn = AndroidUtils.findMax(deficits);
                }

            }

            // Each crossing of the threshold, in either direction, is reported once; a threshold
            // of 0 turns this off.
            if (flingThreshold > 0) {
                if (highVel >= flingThreshold && !aboveFlingThreshold) {
                    aboveFlingThreshold = true;
                    updater.flingThresholdCrossed(true);
                } else if (highVel < flingThreshold && aboveFlingThreshold) {
                    aboveFlingThreshold = false;
                    updater.flingThresholdCrossed(false);
                }
            }

            // At or below the energy threshold the motion has settled: overscroll ends, a closing
            // drawer becomes closed, movementStopped fires once, and snapping ends.
            if (highEnergy > ENERGY_THRESHOLD) {
                if (!hasEnergy) {
                    hasEnergy = true;
                }
            } else {
                if (!isDragging && overScrollMode.isOverScrolling()) {
                    overScrollMode = OverScrollState.NONE;
                    updater.overScrollStopped();
                    if (drawerWillClose) {
                        drawerOpen = false;
                    }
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

        lastUpdate = curTime;

        if (movementCounter == 0) {
            // Keep updating while no body was positioned.
            hasEnergy = true;
        }

        return hasEnergy;
    }

    /**
     * Steps one body's spring toward home + column tension + scrollPosition with damping, updating
     * velocity before position. It returns an energy figure: the spring energy of the offset from
     * home + scrollPosition (tension excluded), plus the body's and the scroll fling's kinetic
     * terms, both without mass. A body at rest but 20 px off with k 580 returns 116000, far above
     * ENERGY_THRESHOLD.
     */
    private float updateBody(long systemTime, float dt, float vSquared, Body body) {
        float springConstant = getSpringConstant(body.index, systemTime);
        float force = (body.home + tensions[body.column].tension + scrollPosition - body.pos) * springConstant;
        float friction = -damping * body.vel;
        body.vel += (force + friction) * dt / mass;
        body.pos += body.vel * dt;
        body.center = body.pos + body.size / 2.0f;
        float dy = body.pos - scrollPosition - body.home;
        float dy2 = dy * dy;
        float v2 = body.vel * body.vel;
        return dy2 * springConstant / 2.0f + v2 / 2.0f + vSquared / 2.0f;
    }

    /**
     * Searches only the column's active range for a body covering position, edges included, and
     * returns its list index. If none is found it returns 0 when returnEdge is set, else -1.
     */
    public int getIndexForPosition(float position, int column, boolean returnEdge) {
        ArrayList<Body> colm = columns[column];
        for (int i = activeStart[column]; i <= activeEnd[column] && i < colm.size(); i++) {
            Body aBody = colm.get(i);
            if (aBody.pos <= position && aBody.pos + aBody.size >= position) {
                Log.d(WidgetConstants.TAG, "Column: " + column + ", column index: " + i + ", index: " + aBody.index);
                return aBody.index;
            }
        }
        return returnEdge ? (0) : (-1);
    }

    /**
     * Same search, returning the key; if none is found it returns the column's first key when
     * returnEdge is set, else null.
     */
    public String getKeyForPosition(float position, int column, boolean returnEdge) {
        ArrayList<Body> colm = columns[column];
        for (int i = activeStart[column]; i <= activeEnd[column] && i < colm.size(); i++) {
            Body aBody = colm.get(i);
            if (aBody.pos <= position && aBody.pos + aBody.size >= position) {
                Log.d(WidgetConstants.TAG, "Column: " + column + ", column index: " + i + ", index: " + aBody.index);
                return aBody.key;
            }
        }
        return returnEdge && colm.size() > 0 ? colm.get(0).key : null;
    }

    /**
     * Softens k with distance from the touched body, so bodies further away lag more. Each column
     * of separation counts as parentSize/5 and combines with the vertical distance between centers
     * as a hypotenuse; k is then divided by the cube root of 1 + d/parentSize*squishFactor. One
     * column, 1000 px away, with parentSize 1000 and squish 2.5 gives a factor of 3.5 and turns k
     * 580 into about 382.
     */
    private float getSpringConstant(int index, long systemTime) {
        float yankFactor = 1.0f;
        long diff = systemTime - yankStartTime;
        // After scrollItemToTop the constant ramps from 0 to full over yankTime along an ease-out
        // curve, so the jump starts gently.
        if (diff < yankTime) {
            yankFactor = MathUtils.map(diff, 0, yankTime, 0, 1, YANK_INTERPOLATOR);
            Util.log("SpringConstant: Yank factor is " + yankFactor);
        }
        if (drawerIsOpening) {
            yankFactor = yankFactor / DRAWER_OPENING_K_FACTOR;
        }
        // Relies on body.index matching the body's position in bodies.
        Body body = bodies.get(index);
        Body touchedBody = bodies.get(scrollingBody);
        float distX = Math.abs(body.column - touchedBody.column) * parentSize / 5.0f;
        float distY = Math.abs(body.center - touchedBody.center);
        double d = Math.hypot(distX, distY);
        float factor = (float) (1.0 + d / parentSize * squishFactor);
        return k * yankFactor / MathUtils.approximateCubeRoot(factor);
    }

    /**
     * Sets the overscroll mode from overScrollPosition alone. Past the top counts unless an open
     * drawer still covers that range; past the bottom counts only once the bottom is known. Any
     * other case clears the mode and calls overScrollStopped, even when no overscroll was active.
     */
    private void checkOverScroll() {
        if (overScrollPosition > topBoundary) {
            // Scroll down from top, over scrolling is now at start
            if (drawerKey != null) {
                if (isDragging && !drawerOpen) {
                }
                if (drawerOpen) {
                    if (overScrollPosition > topBoundary + drawerSize) {
                        overScrollMode = OverScrollState.START;
                    } else {
                        overScrollMode = OverScrollState.NONE;
                    }
                } else {
                    overScrollMode = OverScrollState.START;
                }
            } else {
                overScrollMode = OverScrollState.START;
            }
        } else if (overScrollPosition < bottomBoundary && addIndex >= n - 1 && foundBottom) {
            overScrollMode = OverScrollState.END;
        } else {
            overScrollMode = OverScrollState.NONE;
            updater.overScrollStopped();
        }
    }

    /**
     * Rubber-bands a drag. The finger's distance past the boundary, as a fraction p of parentSize
     * capped at 1, becomes (1 - 0.75p) * p * parentSize of actual travel. With a 1000 px parent,
     * 200 px past gives 170 and 500 px gives 312.5.
     */
    private void setOverScrolledPosition() {
        if (overScrollMode != OverScrollState.NONE) {
            float overscrollPercent;
            boolean startMode;
            if (overScrollMode == OverScrollState.START) {
                startMode = true;
                if (drawerOpen) {
                    overscrollPercent = (overScrollPosition - topBoundary - drawerSize) / parentSize;
                } else {
                    overscrollPercent = (overScrollPosition - topBoundary) / parentSize;
                }
            } else {
                overscrollPercent = (bottomBoundary - overScrollPosition) / parentSize;
                startMode = false;
            }
            if (overscrollPercent < 0.0f) {
                // Negative over scroll is ignored.
            } else {
                float prcnt = Math.min(1.0f, overscrollPercent);
                float scrollDistance = (1.0f - 0.75f * prcnt) * prcnt * parentSize;
                if (startMode) {
                    if (drawerOpen) {
                        scrollPosition = topBoundary + scrollDistance + drawerSize;
                    } else {
                        scrollPosition = topBoundary + scrollDistance;
                    }
                } else {
                    scrollPosition = bottomBoundary - scrollDistance;
                }
            }
        }
    }

    /**
     * Begins a drag: records the touched body for the squish calculation, the start coordinate and
     * scroll position, and stops any fling. Returns true when the earlier fling was under 250
     * dp/s, so a touch that stops a fast fling does not count as a click.
     */
    public boolean startScroll(float position, int index, float pixelToDip) {
        scrollingBody = getIndexForPosition(position, index, true);
        overScrollMode = OverScrollState.NONE;
        startPosition = position;
        startScroll = scrollPosition;
        float dipFlingVelocity = Math.abs(flingVelocity * pixelToDip);
        Log.d(WidgetConstants.TAG, "DP Velocity=" + dipFlingVelocity + " (" + flingVelocity + ")");
        boolean isClick = dipFlingVelocity < 250.0f;
        flingVelocity = 0.0f;
        isDragging = true;
        snapping = false;
        return isClick;
    }

    /**
     * Moves the target by the finger's travel since startScroll. Dragging upward while the drawer
     * is opening settles it as open and ends the opening state.
     */
    public void scrollTo(float position) {
        float diff = position - startPosition;
        if (diff < 0 && drawerIsOpening) {
            drawerIsOpening = false;
            drawerIsClosing = false;
            drawerWillClose = false;
            drawerOpen = true;
        }
        scrollPosition = startScroll + diff;
        overScrollPosition = scrollPosition;
        checkOverScroll();
        if (overScrollMode.isOverScrolling()) {
            setOverScrolledPosition();
        }
    }

    /**
     * Targets the scroll position that puts the body's top one border below the screen top; home
     * 1200 and border 10 give -1190. The spring constant ramps up over yankTime.
     */
    public void scrollItemToTop(int index, long yankTime) {
        yankStartTime = System.currentTimeMillis();
        this.yankTime = yankTime;
        if (overScrollMode.isOverScrolling()) {
            updater.overScrollStopped();
        }
        overScrollMode = OverScrollState.NONE;
        float destination = -bodies.get(index).home + border;
        moveTo(destination);
        Log.d(WidgetConstants.TAG, "Going to scrollPosition: " + scrollPosition);
    }

    public void snapTo(float position) {
        snapPosition = position;
        snapping = true;
    }

    /**
     * Returns the body whose home is closest to -position, meaning its top would sit at the screen
     * top at that scroll position; ties keep the earlier body.
     */
    public int getIndexForScrollPosition(float position) {
        int closestIndex = 0;
        float closestDif = Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            Body body = bodies.get(i);
            float dif = Math.abs(body.home + position);
            if (dif < closestDif) {
                closestDif = dif;
                closestIndex = i;
            }
        }
        return closestIndex;
    }

    public int getSelectedIndex() {
        return getSelectedIndex(0);
    }

    /**
     * Same search at the current scroll position moved by dy.
     */
    public int getSelectedIndex(float dy) {
        int closestIndex = 0;
        float closestDif = Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            Body body = bodies.get(i);
            float dif = Math.abs(body.home + scrollPosition + dy);
            if (dif < closestDif) {
                closestDif = dif;
                closestIndex = i;
            }
        }
        return closestIndex;
    }

    /**
     * Projects where the fling would stop: with unit mass, velocity v under damping c travels v/c,
     * so 2000 px/s with flingDamping 4 adds 500 px. It picks the body nearest the top at that
     * point and, when maxHops is positive, limits the move to maxHops bodies from where the drag
     * started. It then snaps to that body, to topBoundary for the first body, or to bottomBoundary
     * when the target lies past the end.
     */
    public void snapToNearestBody(int maxHops) {
        Log.d(WidgetConstants.TAG, "Fling velocity for snap: " + flingVelocity);
        float dy = flingVelocity / flingDamping;
        int target = getSelectedIndex(dy);
        if (maxHops > 0) {
            int startIndex = getIndexForScrollPosition(startScroll);
            if (target - startIndex > maxHops) {
                target = startIndex + maxHops;
            } else if (startIndex - target > maxHops) {
                target = startIndex - maxHops;
            }
        }
        float targetPosition = - bodies.get(target).home;
        if (targetPosition < bottomBoundary) {
            snapTo(bottomBoundary);
        } else if (target == 0) {
            snapTo(topBoundary);
        } else {
            snapTo(-bodies.get(target).home);
        }

    }

    /**
     * positions must be non-empty; the entry nearest the projected stop point of the fling is
     * chosen.
     */
    public void snapToNearest(float[] positions) {
        float closestDif = Float.MAX_VALUE;
        int closestIndex = 0;
        float snapY = flingVelocity / flingDamping;
        float targetY = scrollPosition + snapY;
        for (int i = 0; i < positions.length; i++) {
            float position = positions[i];
            float dif = Math.abs(position - targetY);
            if (dif < closestDif) {
                closestDif = dif;
                closestIndex = i;
            }
        }
        float targetPosition = positions[closestIndex];
        snapTo(targetPosition);
    }

    /**
     * Ends the drag and starts a fling at 1.5 times the release velocity. A zero release becomes
     * 0.001, which makes the next update enter the scroll spring block; the resulting 0.0015 is
     * below FLING_THRESHOLD and is zeroed in that same step.
     */
    public void fling(float flingVelocity) {
        isDragging = false;
        if (flingVelocity == 0) {
            flingVelocity = 0.001f;
        }
        this.flingVelocity = FLING_FACTOR * flingVelocity;
    }

    /**
     * Abandons the drag and returns the target to where it started.
     */
    public void cancel() {
        isDragging = false;
        scrollPosition = startScroll;
        overScrollPosition = startScroll;
        checkOverScroll();
    }

    public float getScrollPosition() {
        return scrollPosition;
    }

    /**
     * Drives a drag directly from MotionEvents using raw screen coordinates. Down starts at column
     * 0 with a pixel-to-dip factor of 1, move drags, cancel reverts, and up flings with the
     * tracker's velocity.
     */
    public void processTouchEvent(MotionEvent event, boolean horizontal) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        float pos;
        if (horizontal) {
            pos = event.getRawX();
        } else {
            pos = event.getRawY();
        }
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startScroll(pos, 0, 1.0f);
                break;
            case MotionEvent.ACTION_MOVE:
                scrollTo(pos);
                break;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;
            case MotionEvent.ACTION_UP:
                // Units of 1000 make the velocity pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                float fling = horizontal ? velocityTracker.getXVelocity() : velocityTracker.getYVelocity();
                fling(fling);
                break;
        }
    }

    /**
     * Moves the top rest position offset below topMargin; isRefreshing reports any nonzero offset.
     */
    public void enterRefreshMode(float offset) {
        refreshModeOffset = offset;
        topBoundary = topMargin + offset;
    }

    public void exitRefreshMode() {
        topBoundary = topMargin;
        refreshModeOffset = 0.0f;
    }

    public boolean isRefreshing() {
        return refreshModeOffset != 0.0f;
    }

    /**
     * Queues a measured size for the body with this key; update applies it when it next walks that
     * body while active and shifts the later bodies in the column.
     */
    public void checkSize(String key, float height) {
        heightChecks.put(key, height);
    }

}
