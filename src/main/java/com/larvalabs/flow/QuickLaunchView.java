/*
 * Draws a corner button that opens into quarter-circle rings of app icons and handles touch on it:
 * launching, switching to search, an undo button, a spinning loading state, and drag-to-reorder or
 * drag-to-remove of shortcuts. `icons` points at either the quick-launch list or the search-result
 * list, and element 0 of that list is the main button. Opening and closing only record a start
 * time and a transitional State; onDraw measures the elapsed time, moves the state on, and keeps
 * invalidating until the animations finish. Touches go through a GestureDetector with its own long
 * press turned off. A delayed task started in onDown stands in for it, and onTouchEvent finishes a
 * reorder on finger up. After any change to a list, updateIcons must run so that cell size, ring
 * count and icon offsets match the list.
 */
package com.larvalabs.flow;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.larvalabs.AndroidUtils;
import com.larvalabs.FlowUtils;
import com.larvalabs.MathUtils;
import com.larvalabs.SmoothValue;
import com.larvalabs.flow.event.EmptyQuickLaunchTappedEvent;
import com.larvalabs.flow.event.QuickLaunchStateChangeEvent;
import com.larvalabs.flow.event.ReorderShortCutEvent;
import com.larvalabs.flow.launcher.AppInfo;
import com.larvalabs.flow.launcher.LauncherActivity;
import com.larvalabs.flow.util.DelayedAction;
import com.larvalabs.widgets.DelayedTask;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.EventListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class QuickLaunchView extends View {

    /**
     * LAUNCH shows quickLaunchIcons and SEARCH shows searchResultIcons. UNDO and LOADING keep
     * whichever list was already active and only replace its main icon and circle.
     */
    public enum Mode {
        LAUNCH, SEARCH, UNDO, LOADING
    }

    /**
     * OPENING and CLOSING are the animated phases. onDraw moves them to OPEN or CLOSED once
     * OPEN_TIME or CLOSE_TIME has passed since stateChangeTime.
     */
    public enum State {
        CLOSED, OPENING, OPEN, CLOSING;

        /**
         * Counts an opening ring as open, so open() refuses to start again and taps on ring icons
         * already count while the ring expands.
         */
        public boolean open() {
            return this == OPENING || this == OPEN;
        }

        /**
         * Counts a closing ring as closed, so getIconAt hit-tests only the main button while the
         * ring shrinks.
         */
        public boolean closed() {
            return this == CLOSING || this == CLOSED;
        }

        /**
         * Used by toggle to ignore main-button taps in mid-animation, and by onDraw to choose
         * timed fractions over the resting layout.
         */
        public boolean changing() {
            return this == OPENING || this == CLOSING;
        }
    }

    /**
     * Receives the view's outcomes. Every call comes from a gesture callback, from onTouchEvent,
     * or from a runnable posted to this view, so it runs on the thread handling this view's touch
     * events.
     */
    public interface QuickLauncherListener {
        public void transition(Mode mode, State state);

        public void mainIconTapped(Mode mode, State state);

        public void mainIconLongPress(Mode mode);

        public void appTapped(AppInfo app);

        public void appDragStart(AppInfo app);

        public void appDragEnd(AppInfo app);

        public void removeShortcut(AppInfo app);

        /**
         * Gets the live list that the view keeps using and changing, not a copy. Index 0 is the
         * main button.
         */
        public void shortcutsReordered(ArrayList<Icon> icons);

        public void onFling(float velocityX, float velocityY, State state);
    }

    /**
     * One drawable entry in a ring. It pairs a bitmap with its layout offsets, drag and slide
     * animation data, and, for app entries, the AppInfo that tap and removal callbacks pass on.
     */
    public static class Icon {
        /**
         * Offset from the ring origin, set by positionIcons. x and y are in pixels at the cell
         * size in use when positioning last ran. For example, icon 0 is always at (0, 0).
         */
        float x;
        float y;
        /**
         * For the dragged icon, this is where the finger has taken it, in the same frame as x and
         * y. For an icon pushed aside by moveIcon, it is the old spot that its slide starts from.
         */
        float reorderX;
        float reorderY;
        /**
         * Start of the slide toward x and y, in System.currentTimeMillis terms. Zero means no
         * slide. onDraw puts it back to zero once REORDER_TIME has passed.
         */
        long reorderTime = 0;
        Bitmap bitmap;
        public AppInfo appInfo;
        /**
         * Position in the list that positionIcons last laid out. moveIcon swaps it, and the
         * finger-up task renumbers it.
         */
        int index;

        private Icon(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public String toString() {
            return "Icon #" + index;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * Overshoot eases the opening so the ring goes briefly past its final size. Decelerate eases
     * the closing and the icons' return to the origin.
     */
    private static final Interpolator CHANGE_OUT_INTERPOLATOR = new OvershootInterpolator();
    private static final Interpolator CHANGE_IN_INTERPOLATOR = new DecelerateInterpolator();
    private static final Interpolator SCALE_INTERPOLATOR = new DecelerateInterpolator();
    private static final Interpolator REORDER_INTERPOLATOR = new AccelerateDecelerateInterpolator();
    private static final Interpolator TAP_INTERPOLATOR = new DecelerateInterpolator();
    private static final Interpolator SCROLL_SCALE_INTERPOLATOR = new AccelerateInterpolator();

    /**
     * Compared against GestureDetector velocities, which are in pixels per second, on either axis.
     */
    private static final long MIN_FLING_VELOCITY = 2000;

    /**
     * Distance between ring centres, in cells: ring k sits k × 1.2 × cellSize from the origin.
     */
    private static final float BAND_MARGIN = 1.2f;
    /**
     * Peak scale of a picked-up icon. It grows from 1 to this over REORDER_TIME and shrinks back
     * after the drop.
     */
    private static final float REORDER_SIZE = 1.5f;
    private static final float CLOSED_SIZE_FACTOR = 1.333f;
    /**
     * Lowest scale of a tapped icon during its tap pulse.
     */
    private static final float TAP_SCALE = 0.8f;
    // Progress below which the open/close transition is still being animated.
    private static final float EARLY_CLOSE = 1.0f;

    /**
     * Background of the open ring in search mode. The closed search button uses
     * BACKGROUND_COLOR_SEARCH instead.
     */
    private static final int BACKGROUND_COLOR_CLOSE = 0xd0d1483e;
    private static final int BACKGROUND_COLOR = 0xd0000000;
    /**
     * Overlay drawn over the whole view while a shortcut is dragged outside search mode.
     */
    private static final int BACKGROUND_COLOR_CLOSED = 0x90000000;
    private static final int BACKGROUND_COLOR_SEARCH = 0xe0cccccc;
    private static final int BACKGROUND_COLOR_REMOVE_DROPZONE = 0xb0000000;

    /**
     * Alpha from 0 to 255 applied to both the background and the button bitmap while in LOADING
     * mode.
     */
    public static final int ALPHA_LOADING = 80;

    /**
     * In launch mode, after each state change the button bitmap is invisible until twice this
     * time, then fades in up to three times this time.
     */
    private static final long BUTTON_FADE_TIME = 100;
    private static final long OPEN_TIME = 300;
    private static final long CLOSE_TIME = 200;
    private static final long TAP_TIME = 200;
    private static final long TAP_TIME_SHORT = 150;
    private static final long REORDER_TIME = OPEN_TIME;
    /**
     * Delay before onCustomLongPress runs. It is scheduled by hand because the detector's own long
     * press is disabled.
     */
    private static final long LONG_PRESS_DELAY = 500;

    // Minimum time after the press before a drag can start reordering.
    private static final long REORDER_DELAY = 100;

    /**
     * Starts as LOADING so that the setMode(LAUNCH) call in init counts as a change and actually
     * assigns `icons`.
     */
    private Mode currentMode = Mode.LOADING;

    /**
     * Upper bound for cellSize. The closed-state origin also uses it, so the closed button does
     * not move while the open ring resizes.
     */
    private float maxCellSize;
    private float maxIconSize;
    private float margin;
    /**
     * Radius of the closed round button, which is drawn as an oval in a square of side twice this.
     */
    private float closedRadius;

    /**
     * Inset that centres a cell of maxCellSize inside the closed circle. With closedRadius 28,
     * cellSize 48 and margin 16, it is (56 − 48)/2 + 16 = 20. getOriginX(true) is then width − 24
     * − 20, which is width − margin − closedRadius, the centre of the circle.
     */
    private float cornerOffset;

    private float iconSize;
    /**
     * Source rectangle for the bitmap draw in the open/close animation, which stretches it into a
     * rect of the animated radius.
     */
    private Rect iconRect;
    private Paint paint;
    private Paint buttonPaint,shadowPaint;
    /**
     * Radius of the open ring background. recalculateCellSizes moves it from oldBackgroundRadius
     * to the target in step with cellSizeValue's progress.
     */
    private float backgroundRadius;
    private float oldBackgroundRadius;
    private Bitmap circleSearchBitmap, circleMainBitmap, circleCloseBitmap, currentCircleBitmap;
    private Icon closedLaunchIcon, closedSearchIcon, undoIcon;
    private Icon openLaunchIcon;
    private Icon openSearchIcon;
    private float cellSize;
    private float shadowRadius;

    /**
     * Runs once the tap pulse ends. A second post clears it afterwards.
     */
    private Runnable tapAnimationCompletedRunnable;
    /**
     * Degrees the loading spinner has turned. Each LOADING frame adds rotationIncrementAmount, and
     * setMode(LOADING) resets it to 0.
     */
    private float currentIconRotation = 0f;
    private float rotationIncrementAmount = -4f;
    private String dropTextDropToRemove;
    private String dropTextRemove;
    private float dropTextX;
    private float dropTextY;
    private TextPaint dropTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private float borderEdgeMargin;
    /**
     * Page-scroll fraction from setScrollPosition. At 0 no blending happens; any other value
     * blends the button colour and cross-fades the other mode's circle.
     */
    private float scrollPosition = 0;
    /**
     * 1 at either end of the scroll and falls toward 0 at the halfway point. The main icon is
     * scaled by it.
     */
    private float scrollScale = 1;
    /**
     * Animated cell size. updateIcons sets a new target, and while it is moving onDraw re-reads it
     * and repositions every frame.
     */
    private SmoothValue cellSizeValue;
    /**
     * Which half of the scroll the last mode switch came from, so a mode change fires only when
     * the scroll crosses 0.5.
     */
    private boolean scrolledLeft = true;

    /**
     * Pending custom long press from the latest onDown. Up, cancel, scroll and fling cancel it.
     */
    private DelayedTask longPressTask = null;


    /**
     * Bottom padding in use when transparent system bars are enabled, otherwise 0. The
     * layout-change listener sets it.
     */
    public float getSystemTransparentBottomOffset() {
        return systemTransparentBottomOffset;
    }

    private float systemTransparentBottomOffset;

    private EventListener mSnackBarEventListener;


    /**
     * Must be set before UNDO mode shows its snackbar or a search-mode long press opens the app
     * dialog, since both use this activity.
     */
    public void setActivity(LauncherActivity activity) {
        this.activity = activity;
    }

    private LauncherActivity activity;

    /**
     * Returns the top-centre point of the closed button in view pixels, truncated to int. The work
     * rectangle is overwritten on the way.
     */
    public Point getTopOfButton() {
        if (leftHanded) {
            workRect.set(margin, getHeight() - margin - closedRadius * 2 - bottomMargin, margin + closedRadius * 2, getHeight() - margin - bottomMargin);
        } else {
            workRect.set(getWidth() - margin - closedRadius * 2, getHeight() - margin - closedRadius * 2 - bottomMargin, getWidth() - margin, getHeight() - margin - bottomMargin);
        }

        float originX = leftHanded ?
                margin + closedRadius :
                getWidth() - margin - closedRadius;
        float originY = getHeight() - margin - closedRadius * 2 -
                bottomMargin;
        return new Point((int) originX, (int) originY);
    }

    /**
     * Alias for quickLaunchIcons or searchResultIcons. setCorrectMainIcon writes element 0 through
     * it, which changes the aliased list itself.
     */
    private ArrayList<Icon> icons;
    private ArrayList<Icon> quickLaunchIcons;
    private ArrayList<Icon> searchResultIcons;
    /**
     * Ring count. updateIcons sets it from the icon count and positionIcons from the layout it
     * built. The background and hit radii grow by one ring spacing per extra band.
     */
    private int numBands = 1;
    private RectF workRect;
    private State state = State.CLOSED;
    private boolean searchActive = false;
    /**
     * When the last open or close began. It also times the launch-mode button fade-in.
     */
    private long stateChangeTime = 0;
    /**
     * Distance the whole layout is lifted from the bottom edge: the bottom padding, or 0 when
     * transparent bars are off.
     */
    private float bottomMargin;
    /**
     * Icon under the finger during a drag, or null. A non-null value makes onDraw draw the drop
     * overlay and keep redrawing.
     */
    private Icon reorderIcon = null;
    /**
     * Icon just dropped. onDraw scales it back from REORDER_SIZE, or shrinks it away if it was
     * removed, then clears this after REORDER_TIME.
     */
    private Icon reorderSettlingIcon = null;
    /**
     * True while the dragged icon's position lies outside inLauncher's radius, which means
     * dropping it removes the shortcut.
     */
    private boolean reorderRemove = false;
    /**
     * Offset of the dragged icon when the drag began. Each scroll adds the finger's total movement
     * to it.
     */
    private float startReorderX;
    private float startReorderY;
    /**
     * Start of the pick-up growth, or of the drop shrink, for the icon being moved.
     */
    private long reorderChangeTime = 0;
    private boolean tapAnimation = false;
    private long tapAnimationTime = TAP_TIME;
    /**
     * Index of the icon running the tap pulse, compared against Icon.index in onDraw.
     */
    private int tappedIcon = 0;
    private long tapStartTime = 0;
    private QuickLauncherListener listener;
    private boolean leftHanded = false;
    private AppSettings settings;
    /**
     * Largest finger movement, in pixels, that still lets a scroll start a reorder.
     */
    private float reorderStartThreshold;
    public QuickLauncherListener getListener() {
        return listener;
    }

    public void setListener(QuickLauncherListener listener) {
        this.listener = listener;
    }

    /**
     * All three constructors share init, so every resource, list and listener exists no matter how
     * the view is inflated.
     */
    public QuickLaunchView(Context context) {
        super(context);
        init(context, null);
    }

    public QuickLaunchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public QuickLaunchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Makes the next scroll past the midpoint switch to search mode again, by treating the view as
     * sitting on the launch side.
     */
    public void reset() {
        scrolledLeft = true;
    }

    /**
     * Loads sizes and bitmaps from resources. It builds both icon lists around their main buttons,
     * selects LAUNCH mode, and hooks up gestures and layout listeners. It runs before layout, so
     * the width is still 0 here.
     */
    private void init(final Context context, AttributeSet attrs) {
        Resources resources = context.getResources();

        settings = new AppSettings(context);
        maxCellSize = resources.getDimensionPixelSize(R.dimen.ql_cell_size);
        cellSize = maxCellSize;
        // Starts the animated value at the maximum, so the first real target from updateIcons
        // animates down from there.
        cellSizeValue = new SmoothValue(cellSize);
        maxIconSize = resources.getDimensionPixelSize(R.dimen.ql_icon_size);
        iconSize = maxIconSize;
        closedRadius = resources.getDimensionPixelSize(R.dimen.ql_closed_radius);
        shadowRadius = resources.getDimensionPixelSize(R.dimen.ql_shadow_radius);
        borderEdgeMargin = resources.getDimensionPixelSize(R.dimen.ql_border_edge_margin);
        dropTextX = resources.getDimensionPixelSize(R.dimen.ql_drop_text_x);
        dropTextY = resources.getDimensionPixelSize(R.dimen.ql_drop_text_y);
        dropTextDropToRemove = context.getString(R.string.drag_to_remove);
        dropTextRemove = context.getString(R.string.drop_to_remove);
        dropTextPaint.setColor(resources.getColor(R.color.flow_big_ui_text));
        dropTextPaint.setTextSize(getResources().getDimension(R.dimen.big_ui_text_size));
        dropTextPaint.setTypeface(Typeface.SANS_SERIF);
        margin = resources.getDimensionPixelSize(R.dimen.ql_margin);
        reorderStartThreshold = resources.getDimensionPixelSize(R.dimen.ql_reorder_start_threshold);

        // Uses cellSize while it still equals maxCellSize. getOriginX and getOriginY depend on
        // this offset to centre the closed button.
        cornerOffset = ((closedRadius * 2 - cellSize) / 2) + margin;
        Util.log("Corner offset = " + cornerOffset);

        workRect = new RectF();
        icons = new ArrayList<Icon>();
        iconRect = new Rect(0, 0, (int) iconSize, (int) iconSize);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        buttonPaint = new Paint();
        buttonPaint.setAntiAlias(true);
        buttonPaint.setFilterBitmap(true);

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setDither(false);

        circleMainBitmap = BitmapFactory.decodeResource(resources, R.drawable.bg_quicklaunch_circle_main);
        circleSearchBitmap = BitmapFactory.decodeResource(resources, R.drawable.bg_quicklaunch_circle_search);
        circleCloseBitmap = BitmapFactory.decodeResource(resources, R.drawable.bg_quicklaunch_close);
        currentCircleBitmap = circleMainBitmap;

        closedLaunchIcon = new Icon(BitmapFactory.decodeResource(resources, R.drawable.ic_quicklaunch_closed));
        openLaunchIcon = new Icon(BitmapFactory.decodeResource(resources, R.drawable.ic_quicklaunch_opened));
        closedSearchIcon = new Icon(BitmapFactory.decodeResource(resources, R.drawable.ic_search_closed));
        openSearchIcon = new Icon(BitmapFactory.decodeResource(resources, R.drawable.ic_search_clear_and_close_white));
        undoIcon = new Icon(BitmapFactory.decodeResource(resources, R.drawable.ic_undo));

        quickLaunchIcons = new ArrayList<Icon>();
        quickLaunchIcons.add(closedLaunchIcon);
        // Runs before the view has a width, so the target cell size is not positive and only icon
        // positions and ring count are set here.
        updateIcons(quickLaunchIcons);

        searchResultIcons = new ArrayList<Icon>();
        searchResultIcons.add(closedSearchIcon);
        updateIcons(searchResultIcons);
        // Because currentMode starts as LOADING, this counts as a change. It points icons at
        // quickLaunchIcons and fits them to the current width.
        setMode(Mode.LAUNCH);


        gestureDetector = new GestureDetector(context, gestureListener);
        // Turned off because onDown schedules a replacement that scroll, fling, up and cancel can
        // stop.
        gestureDetector.setIsLongpressEnabled(false);
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself so it runs only on the first layout. The shadow gradient needs
                // the view's size, which is not known before that.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int[] shadowColors = {0x0, 0x60000000, 0x0};
                // The gradient is clear at the centre, darkest at closedRadius, and clear again at
                // shadowRadius, which gives a ring-shaped shadow around the closed button.
                float[] shadowStops = {0, (closedRadius) / shadowRadius, 1f};

                bottomMargin = getPaddingBottom();
                RadialGradient shadow = new RadialGradient(getWidth() - margin - closedRadius, getHeight() - margin - closedRadius, shadowRadius, shadowColors, shadowStops, Shader.TileMode.CLAMP);
                shadowPaint.setShader(shadow);
            }
        });
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Reads the setting again on every layout change, so switching transparent bars on
                // or off takes effect at the next layout.
                if (new AppSettings(context).isTransparentSystemBarsEnabled()){
                    Util.log("QuickLaunch Layout changed, bottom padding: " + getPaddingBottom());
                    bottomMargin = getPaddingBottom();
                    systemTransparentBottomOffset = bottomMargin;
                }
                else{
                    Util.log("QuickLaunch Layout changed, transparent system bar setting disabled, bottom padding = 0");
                    bottomMargin = 0;
                    systemTransparentBottomOffset = 0;
                }
                invalidate();
            }
        });

        mSnackBarEventListener = FlowUtils.SnackBarEventListenerFactory.create(this);
    }

    /**
     * Copies the current animated cell size and scales iconSize to match. For example, with
     * maxCellSize 96, maxIconSize 64 and a cell size of 72, iconSize becomes 48. The target
     * background radius is 0.75 cell plus 1.2 cell per extra band: with a cell size of 72 and 3
     * bands, that is 54 + 172.8 = 226.8.
     */
    private void recalculateCellSizes() {
        float newCellSize = cellSizeValue.getValue();
        if (newCellSize != cellSize) {
            cellSize = newCellSize;
            iconSize = cellSize * maxIconSize / maxCellSize;
        }

        float newBackgroundRadius = ((cellSize * 3.0f / 4.0f) + ((numBands - 1) * cellSize * BAND_MARGIN));
        // On the very first call there is no earlier radius to animate from, so the radius jumps
        // to the target.
        if (oldBackgroundRadius == 0) {
            oldBackgroundRadius = newBackgroundRadius;
            backgroundRadius = newBackgroundRadius;
        } else {
            // Ties the radius to the cell-size animation's progress from 0 to 1, so the ring
            // background grows or shrinks together with the icons.
            backgroundRadius = MathUtils.map(cellSizeValue.getProgress(), 0, 1, oldBackgroundRadius, newBackgroundRadius);
        }
    }

    public void setLeftHanded(boolean value) {
        leftHanded = value;
        // Rebuilds angles and positions only for quickLaunchIcons. The search list is laid out
        // again when setMode next switches to it.
        updateIcons(quickLaunchIcons);
        invalidate();
    }

    /**
     * Keeps only the main button and drops any drag in progress. No re-layout follows, so the
     * caller has to run one, for example through updateQuickLaunchIcons.
     */
    public void clearQuickLaunchIcons() {
        reorderIcon = null;
        Icon button = quickLaunchIcons.get(0);
        quickLaunchIcons.clear();
        quickLaunchIcons.add(button);
    }

    /**
     * Keeps only the main button. Positions are not rebuilt, because close calls this and every
     * later addSearchResultIcon runs updateIcons.
     */
    public void clearSearchResultIcons() {
        Icon button = searchResultIcons.get(0);
        searchResultIcons.clear();
        searchResultIcons.add(button);
    }

    /**
     * With quietly set, the layout is left stale, so a batch of additions can finish with one
     * updateQuickLaunchIcons call.
     */
    public void addQuickLaunchIcon(AppInfo appInfo, boolean quietly) {
        Icon app = new Icon(appInfo.iconBitmap);
        app.appInfo = appInfo;
        quickLaunchIcons.add(app);
        if (!quietly) {
            updateIcons(quickLaunchIcons);
        }
    }

    /**
     * Only relays out while the quick-launch list is the one on screen. Otherwise setMode(LAUNCH)
     * lays it out when it is shown.
     */
    public void updateQuickLaunchIcons() {
        if (currentMode == Mode.LAUNCH) {
            updateIcons(quickLaunchIcons);
        }
    }


    public void addSearchResultIcon(AppInfo appInfo) {
        // A size of 15 still accepts one more, so the list holds at most 16 entries: the main
        // button and 15 results. That fills exactly 4 rings (1 + 3 + 5 + 7).
        if (searchResultIcons.size() <= 15) {
            Icon app = new Icon(appInfo.iconBitmap);
            app.appInfo = appInfo;
            searchResultIcons.add(app);
            updateIcons(searchResultIcons);
        }
    }

    /**
     * In UNDO mode, sends a tap on the main button to the listener as mainIconTapped, with the
     * current mode and state.
     */
    private void doUndo() {
        if (listener != null) {
            listener.mainIconTapped(currentMode, state);
        }
    }

    /**
     * Ring k holds 2k+1 icons, so n rings hold n² icons and the count needed is ceil(√count). For
     * 5 icons, √5 ≈ 2.24 gives 3 rings: the button, then 3, then 1.
     */
    private int computeNumberOfBands(int numIcons) {
        return (int) Math.ceil(Math.sqrt(numIcons));
    }

    /**
     * Sizes the cells for the current width of the view and positions the given icons.
     */
    private void updateIcons(List<Icon> iconsToUpdate) {
        // Chooses a cell size so that the touch radius used by inLauncher, cell × (1.25 + 1.2 ×
        // (bands − 1)), equals the width minus borderEdgeMargin. For width 1080, margin 40 and 3
        // bands: 4 × 1040 / (8 × 1.2 + 5) ≈ 284.9, which is then capped at maxCellSize.
        numBands = computeNumberOfBands(iconsToUpdate.size());
        float targetCellSize = (4f * (getWidth() - borderEdgeMargin)) / ((numBands * 4 - 4) * 1.2f + 5f);
        targetCellSize = Math.min(targetCellSize, maxCellSize);
        // Before layout the width is 0 and the target is not positive, so the animation target is
        // left alone. Recording the current radius makes recalculateCellSizes animate from where
        // the ring is now.
        if (targetCellSize > 0) {
            cellSizeValue.changeValue(targetCellSize);
            oldBackgroundRadius = backgroundRadius;
        }
        recalculateCellSizes();
        // The redraw keeps stepping the resize, because onDraw repositions icons every frame while
        // cellSizeValue is moving.
        postInvalidate();
        positionIcons(iconsToUpdate);
    }

    /**
     * Positions icons in their rings.
     */
    private void positionIcons(List<Icon> iconsToUpdate) {
        // Ring k has 2k+1 slots spread evenly over a quarter turn, at radius k × 1.2 × cellSize.
        // Angles run from π to 3π/2 (left, then up from a bottom-right corner, since screen y
        // grows downward) or from 0 to −π/2 when left-handed. With 5 icons, ring 1 sits at (−1.2c,
        // 0), (−0.85c, −0.85c) and (0, −1.2c), and icon 4 starts ring 2 at (−2.4c, 0).
        int currentIconsInRing = 0;
        int numIconsInRing = 1;
        int ringCount = 0;
        float radius = 0;
        for (int i = 0; i < iconsToUpdate.size(); i++) {
            Icon icon = iconsToUpdate.get(i);
            icon.index = i;
            float angle=0;
            // Ring 0 has one slot, so the map range 0..0 would be empty. The main button is given
            // angle 0 directly, and its radius of 0 puts it at the origin anyway.
            if (i == 0) {
                angle = 0;
            } else if (leftHanded) {
                angle = MathUtils.map(currentIconsInRing, 0, numIconsInRing - 1, 0, (float) -Math.PI / 2);
            } else {
                angle = MathUtils.map(currentIconsInRing, 0, numIconsInRing - 1, (float) Math.PI, (float) Math.PI * 3 / 2);
            }
            float x = (float) (Math.cos(angle) * radius);
            float y = (float) (Math.sin(angle) * radius);
            icon.x = x;
            icon.y = y;
            currentIconsInRing++;
            if (currentIconsInRing == numIconsInRing) {
                currentIconsInRing = 0;
                ringCount++;
                numIconsInRing += 2;
                // The radius grows only after a ring is full, so every icon in a ring shares one
                // radius.
                radius = ringCount * cellSize * BAND_MARGIN;
            }
        }
        // A ring left partly filled still counts. For 5 icons the loop ends with 2 full rings and
        // one in progress, so numBands becomes 3.
        if (currentIconsInRing != 0) {
            ringCount++;
        }
        numBands = ringCount;
    }

    /**
     * Swaps two items in the icon list.
     */
    private void moveIcon(Icon iconToMove, int newPosition) {
        // Index 0 and positions past the end are ignored, so the main button never moves. The
        // displaced icon takes over the dragged icon's slot and index. It slides there from its
        // old spot because its reorderX/Y and reorderTime are set. The dragged icon takes the
        // target slot, while its reorderX/Y keep following the finger.
        if (newPosition < icons.size() && newPosition > 0) {
            Icon targetIcon = icons.get(newPosition);
            float tempX = targetIcon.x;
            float tempY = targetIcon.y;
            targetIcon.index = iconToMove.index;
            targetIcon.x = iconToMove.x;
            targetIcon.y = iconToMove.y;
            targetIcon.reorderX = tempX;
            targetIcon.reorderY = tempY;
            targetIcon.reorderTime = System.currentTimeMillis();

            iconToMove.x = tempX;
            iconToMove.y = tempY;
            iconToMove.index = newPosition;
            // The indices were swapped just before, so each set puts one icon into the other's old
            // position.
            icons.set(targetIcon.index, targetIcon);
            icons.set(iconToMove.index, iconToMove);
        }
    }

    private int getCornerX() {
        return leftHanded ? 0 : getWidth();
    }

    /**
     * When fully closed, only a hit on the main button counts. Otherwise any point within the
     * ring's reach of the bottom corner counts. That reach is 1.25 cells plus 1.2 cells per extra
     * band: for a cell size of 72 and 3 bands, 90 + 172.8 = 262.8 pixels.
     */
    private boolean inLauncher(float x, float y) {
        boolean closed = state == State.CLOSED, inLauncher;
        if (closed) {
            Icon icon = getIconAt(x, y);
            inLauncher = icon != null && icon.index == 0;
        } else {
            float radius = ((cellSize * 5.0f / 4.0f) + ((numBands - 1) * cellSize * BAND_MARGIN));
            double dist = Math.hypot(getCornerX() - x, (getHeight() - y) - bottomMargin);
            inLauncher = dist < radius;
        }
        return inLauncher;
    }

    public boolean isLeftHanded() {
        return leftHanded;
    }

    /**
     * A value of exactly 0 never switches mode. Any other value switches to LAUNCH below 0.5 and
     * to SEARCH at 0.5 or above, and only when that side differs from the last one. The scale
     * comes from the distance to the midpoint through an accelerate curve: at 0.25 the distance is
     * 0.5, which gives 0.25, and at 0.5 it gives 0.
     */
    public void setScrollPosition(float scrollPosition) {
        this.scrollPosition = scrollPosition;
        if (scrollPosition > 0) {
            boolean left = scrollPosition < 0.5f;
            if (left != this.scrolledLeft) {
                setMode(left ? Mode.LAUNCH : Mode.SEARCH);
                scrolledLeft = left;
            }
        }
        float scaleValue = Math.abs(0.5f - scrollPosition) * 2f;
        scrollScale = SCROLL_SCALE_INTERPOLATOR.getInterpolation(scaleValue);
        invalidate();
    }

    /**
     * Draws in this order: the drop-zone overlay, the background, then the icons translated to the
     * animated origin. Along the way it moves OPENING or CLOSING to its end state, ends the tap
     * pulse and reorder slides, and asks for another frame while anything is still moving.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // During a drag outside search mode, the screen is darkened and shows either the "drag to
        // remove" or the "drop to remove" text.
        if (reorderIcon != null && currentMode != Mode.SEARCH) {
            paint.setColor(BACKGROUND_COLOR_REMOVE_DROPZONE);
            paint.setStyle(Paint.Style.FILL);

            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

            Layout.Alignment textAlignment = Layout.Alignment.ALIGN_NORMAL;
            if (leftHanded) {
                textAlignment = Layout.Alignment.ALIGN_OPPOSITE;
            }

            String dropText = dropTextDropToRemove;
            if (reorderRemove) {
                dropText = dropTextRemove;
            }

            // The text is wrapped to the canvas width minus dropTextX on both sides. Left-handed
            // layouts use the opposite alignment, which keeps the text away from the button's
            // side.
            StaticLayout dropTextLayout = new StaticLayout(dropText, dropTextPaint, canvas.getWidth() - (int) (dropTextX * 2), textAlignment, 1, 0, false);
            canvas.save();

            canvas.translate(dropTextX, dropTextY);
            dropTextLayout.draw(canvas);

            canvas.restore();
        }

        // When fully closed, the base radius of 0.75 cell is used rather than the animated ring
        // radius.
        boolean closed = state == State.CLOSED;
        float backgroundRadius = closed ? cellSize * 3.0f / 4.0f : this.backgroundRadius;

        boolean isResizing = false;
        // While the cell size is animating, one step is taken here and the visible list is laid
        // out again, so the ring grows smoothly.
        if (cellSizeValue.isMoving()) {
            isResizing = true;
            recalculateCellSizes();
            positionIcons(icons);
        }


        // With no scroll, the colour depends only on mode and state. During a scroll, it blends
        // from the launch colour to the search colour, with scrollPosition scaled to 0..255 as the
        // amount: 0.5 gives 127.
        if (scrollPosition == 0) {
            if (currentMode == Mode.LAUNCH || currentMode == Mode.UNDO || currentMode == Mode.LOADING) {
                paint.setColor(BACKGROUND_COLOR);
                if (currentMode == Mode.LOADING) {
                    paint.setAlpha(ALPHA_LOADING);
                    buttonPaint.setAlpha(ALPHA_LOADING);
                } else {
                    paint.setAlpha(255);
                    buttonPaint.setAlpha(255);
                }
            } else {
                if (state == State.CLOSED || state == State.CLOSING) {
                    paint.setColor(BACKGROUND_COLOR_SEARCH);
                } else {
                    paint.setColor(BACKGROUND_COLOR_CLOSE);
                }
            }
        } else {
            int color = AndroidUtils.blend(BACKGROUND_COLOR, BACKGROUND_COLOR_SEARCH, (int) (scrollPosition * 255));
            paint.setColor(color);
        }

        paint.setStyle(Paint.Style.FILL);
        long stateTime = System.currentTimeMillis() - stateChangeTime;
        float fraction = 1, fractionLinear = 1;
        // fraction follows the interpolator and can overshoot while opening. fractionLinear is the
        // plain clamped time fraction. Both are forced to 1 at the end, when the state is moved
        // on; closed is updated too, so this frame already draws the closed layout.
        if (state.changing()) {
            long timeSpan = state.open() ? OPEN_TIME : CLOSE_TIME;
            fraction = MathUtils.clampedMap(stateTime, 0, timeSpan, 0, 1, state.open() ? CHANGE_OUT_INTERPOLATOR : CHANGE_IN_INTERPOLATOR);
            fractionLinear = MathUtils.clampedMap(stateTime, 0, timeSpan, 0, 1);
            if (stateTime >= timeSpan) {
                fraction = 1;
                fractionLinear = 1;
                if (state == State.OPENING) {
                    state = State.OPEN;
                } else {
                    state = State.CLOSED;
                    closed = true;
                }
            }
        }

        // A closed ring, and any mode except LAUNCH, shows only the fixed round button. In those
        // modes the ring background never opens.
        if (closed || currentMode != Mode.LAUNCH) {
            if (leftHanded) {
                workRect.set(margin, getHeight() - margin - closedRadius * 2 - bottomMargin, margin + closedRadius * 2, getHeight() - margin - bottomMargin);
            } else {
                workRect.set(getWidth() - margin - closedRadius * 2, getHeight() - margin - closedRadius * 2 - bottomMargin, getWidth() - margin, getHeight() - margin - bottomMargin);
            }
            if (currentMode == Mode.LAUNCH) {
                canvas.drawOval(workRect, paint);
                // Before twice BUTTON_FADE_TIME the button bitmap is invisible; it then fades up
                // to full over one more BUTTON_FADE_TIME. Frames keep being requested until 3 ×
                // BUTTON_FADE_TIME has passed.
                if (stateTime < BUTTON_FADE_TIME * 3) {
                    int alpha = MathUtils.mapInt(stateTime, 2 * BUTTON_FADE_TIME, 3 * BUTTON_FADE_TIME, 0, 255);
                    buttonPaint.setAlpha(alpha);
                    invalidate();
                }
            }


            canvas.drawBitmap(currentCircleBitmap, workRect.left + (workRect.width() - currentCircleBitmap.getWidth()) / 2, workRect.top + (workRect.height() - currentCircleBitmap.getHeight()) / 2, buttonPaint);
            if (scrollScale < 1) {
                // While scrolling, fade in the circle of the other mode over the current one.
                int alpha = (int) (currentMode == Mode.LAUNCH ? (scrollPosition * 255) : ((1 - scrollPosition) * 255));
                paint.setAlpha(alpha);
                canvas.drawBitmap(currentMode == Mode.LAUNCH ? circleSearchBitmap : circleMainBitmap, workRect.left + (workRect.width() - currentCircleBitmap.getWidth()) / 2, workRect.top + (workRect.height() - currentCircleBitmap.getHeight()) / 2, paint);
            }
        } else {
            // During the open or close animation, each edge of the oval moves between the closed
            // button's bounds and the full ring circle, which is centred half a cell in from the
            // corner.
            if (fractionLinear < EARLY_CLOSE) {
                float halfCellSize = cellSize / 2;
                float startLeft = leftHanded ? margin : getWidth() - margin - closedRadius * 2;
                float endLeft = leftHanded ? halfCellSize - backgroundRadius : getWidth() - backgroundRadius - halfCellSize;

                float startTop = getHeight() - margin - closedRadius * 2 - bottomMargin;
                float endTop = getHeight() - backgroundRadius - halfCellSize - bottomMargin;

                float startRight = leftHanded ? margin + closedRadius * 2 : getWidth() - margin;
                float endRight = leftHanded ? halfCellSize + backgroundRadius : getWidth() + backgroundRadius - halfCellSize;

                float startBottom = getHeight() - margin - bottomMargin;
                float endBottom = getHeight() + backgroundRadius - halfCellSize - bottomMargin;

                float left, top, right, bottom;
                if (state.open()) {
                    left = MathUtils.map(fraction, 0, 1, startLeft, endLeft);
                    top = MathUtils.map(fraction, 0, 1, startTop, endTop);
                    right = MathUtils.map(fraction, 0, 1, startRight, endRight);
                    bottom = MathUtils.map(fraction, 0, 1, startBottom, endBottom);
                } else {
                    left = MathUtils.map(fraction, 0, 1, endLeft, startLeft);
                    top = MathUtils.map(fraction, 0, 1, endTop, startTop);
                    right = MathUtils.map(fraction, 0, 1, endRight, startRight);
                    bottom = MathUtils.map(fraction, 0, 1, endBottom, startBottom);
                }
                workRect.set(left, top, right, bottom);
                canvas.drawOval(workRect, paint);
            } else {
                // At rest the ring circle has backgroundRadius and is centred half a cell from the
                // corner, lifted by bottomMargin.
                if (leftHanded) {
                    workRect.set(cellSize / 2 - backgroundRadius, getHeight() - backgroundRadius - cellSize / 2 - bottomMargin, cellSize / 2 + backgroundRadius, getHeight() + backgroundRadius - cellSize / 2 - bottomMargin);
                } else {
                    workRect.set(getWidth() - backgroundRadius - cellSize / 2, getHeight() - backgroundRadius - cellSize / 2 - bottomMargin, getWidth() + backgroundRadius - cellSize / 2, getHeight() + backgroundRadius - cellSize / 2 - bottomMargin);
                }
                canvas.drawOval(workRect, paint);
            }
        }

        // Reset paint alpha
        paint.setAlpha(255);
        // Resets the button alpha set by the loading and fade-in steps, so later frames start from
        // full opacity.
        buttonPaint.setAlpha(255);

        // The origin moves between the closed position, based on maxCellSize, and the open
        // position, based on the current cell size. mainIconScale runs from 0 when closed to 1
        // when open.
        float originX, originY;
        float mainIconScale;
        if (state == State.OPENING) {
            originX = MathUtils.map(fraction, 0, 1, getOriginX(true), getOriginX(false));
            originY = MathUtils.map(fraction, 0, 1, getOriginY(true), getOriginY(false));
            mainIconScale = fraction;
        } else if (state == State.CLOSING) {
            originX = MathUtils.map(fraction, 0, 1, getOriginX(false), getOriginX(true));
            originY = MathUtils.map(fraction, 0, 1, getOriginY(false), getOriginY(true));
            mainIconScale = 1 - fraction;
        } else if (state == State.CLOSED) {
            originX = getOriginX(true);
            originY = getOriginY(true);
            mainIconScale = 0;
        } else {
            originX = getOriginX(false);
            originY = getOriginY(false);
            mainIconScale = 1;
        }

        // Bitmaps are placed at maxIconSize and then scaled down by this ratio. The main icon
        // instead goes from scale 1 when closed to this ratio when open, so it fills the closed
        // button.
        float scale = iconSize / maxIconSize;
        float mainIconScaleFinal = MathUtils.map(mainIconScale, 0, 1, 1, scale);


        canvas.save();
        canvas.translate(originX, originY);
        // Turns the whole icon layer about the origin. The end of onDraw keeps invalidating in
        // LOADING, so it keeps spinning.
        if (currentMode == Mode.LOADING) {
            canvas.rotate(currentIconRotation);
            currentIconRotation += rotationIncrementAmount;
        }
        for (Icon icon : icons) {
            // While animating, ring icons move between the origin and their slot, fading and
            // growing or shrinking. They are drawn into a square of the animated half-size and
            // scaled by the cell ratio about their centre.
            if (fractionLinear < EARLY_CLOSE && icon.index > 0) {
                canvas.save();
                float drawX, drawY;
                float radius;
                int iconAlpha;
                if (state == State.OPENING) {
                    drawX = MathUtils.map(fraction, 0, 1, 0, icon.x);
                    drawY = MathUtils.map(fraction, 0, 1, 0, icon.y);
                    iconAlpha = MathUtils.mapInt(fractionLinear, 0, 1, 0, 255);
                    radius = MathUtils.map(fractionLinear, 0, 1, 0, maxIconSize / 2f, SCALE_INTERPOLATOR);
                } else {
                    drawX = MathUtils.map(fractionLinear, 0, 1, icon.x, 0, CHANGE_IN_INTERPOLATOR);
                    drawY = MathUtils.map(fractionLinear, 0, 1, icon.y, 0, CHANGE_IN_INTERPOLATOR);
                    iconAlpha = MathUtils.clampedMapInt(fractionLinear, 0, 1, 255, 0);
                    radius = MathUtils.clampedMap(fractionLinear, 0, 1, maxIconSize / 2f, 0, SCALE_INTERPOLATOR);
                }

                paint.setAlpha(iconAlpha);
                workRect.set(drawX - radius, drawY - radius, drawX + radius, drawY + radius);


                if (scale != 1f) {
                    canvas.scale(scale, scale, drawX, drawY);
                }
                canvas.drawBitmap(icon.bitmap, iconRect, workRect, paint);
                canvas.restore();
                paint.setAlpha(255);
            } else {
                canvas.save();
                // The tapped icon pulses, with its scale going from 1 toward TAP_SCALE over
                // tapAnimationTime through mapLoop. When time runs out the pulse stops and any
                // completion runnable is posted.
                if (tapAnimation && tappedIcon == icon.index) {
                    long timeSinceTap = System.currentTimeMillis() - tapStartTime;
                    if (timeSinceTap > tapAnimationTime) {
                        tapAnimation = false;
                        if (tapAnimationCompletedRunnable != null) {
                            post(tapAnimationCompletedRunnable);
                            // Reset the runnable after it is run. Do this in a new post call so that click
                            // can be posted to a runnable and the runnable executed in this cycle without erasing it.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    tapAnimationCompletedRunnable = null;
                                }
                            });
                        }
                    } else {
                        float tapScale = MathUtils.mapLoop(timeSinceTap, 0, tapAnimationTime, 1, TAP_SCALE, TAP_INTERPOLATOR);
                        canvas.scale(tapScale, tapScale, icon.x, icon.y);
                        invalidate();
                    }
                } else if (icon.index == 0 && scrollScale < 1) {
                    canvas.scale(scrollScale, scrollScale, icon.x, icon.y);
                } else if (icon == reorderIcon || icon.reorderTime > 0) {
                    float reorderX, reorderY;
                    float reorderScale;
                    if (icon == reorderIcon) {
                        reorderX = icon.reorderX - icon.x;
                        reorderY = icon.reorderY - icon.y;

                        long delta = System.currentTimeMillis() - reorderChangeTime;
                        reorderScale = MathUtils.clampedMap(delta, 0, REORDER_TIME, 1, REORDER_SIZE);
                        if (reorderRemove) {
                            // If the icon is being dragged outside of the pie we make it semi transparent to indicate a possible removal on drop.
                            paint.setAlpha(128);
                        }
                    } else {
                        long reorderTime = System.currentTimeMillis() - icon.reorderTime;
                        if (reorderTime > REORDER_TIME) {
                            reorderX = 0;
                            reorderY = 0;
                            icon.reorderTime = 0;
                        } else {
                            reorderX = MathUtils.map(reorderTime, 0, REORDER_TIME, icon.reorderX, icon.x, REORDER_INTERPOLATOR) - icon.x;
                            reorderY = MathUtils.map(reorderTime, 0, REORDER_TIME, icon.reorderY, icon.y, REORDER_INTERPOLATOR) - icon.y;
                            invalidate();
                        }

                        if (icon == reorderSettlingIcon) {
                            long delta = System.currentTimeMillis() - reorderChangeTime;
                            if (delta > REORDER_TIME) {
                                reorderSettlingIcon = null;
                            }
                            reorderScale = MathUtils.clampedMap(delta, 0, REORDER_TIME, REORDER_SIZE, 1);
                        } else {
                            reorderScale = 1;
                        }
                    }
                    canvas.translate(reorderX, reorderY);
                    canvas.scale(reorderScale, reorderScale, icon.x, icon.y);
                }

                // Each icon is drawn at full bitmap size centred on its offset and scaled about
                // that centre. The main icon uses its own open/closed scale.
                if (scale != 1f) {
                    if (icon.index == 0) {
                        canvas.scale(mainIconScaleFinal, mainIconScaleFinal, icon.x, icon.y);
                        canvas.drawBitmap(icon.bitmap, icon.x - maxIconSize * mainIconScaleFinal / 2f, icon.y - maxIconSize * mainIconScaleFinal / 2f, paint);
                    } else {
                        canvas.scale(scale, scale, icon.x, icon.y);
                        canvas.drawBitmap(icon.bitmap, icon.x - maxIconSize / 2f, icon.y - maxIconSize / 2f, paint);
                    }
                } else {
                    canvas.drawBitmap(icon.bitmap, icon.x - maxIconSize / 2f, icon.y - maxIconSize / 2f, paint);
                }
                canvas.restore();
                paint.setAlpha(255);
            }
            // A closed ring draws only the main button, which is the first entry in the list.
            if (closed) {
                break;
            }
        }
        // A removed shortcut shrinks from REORDER_SIZE to 0 at half opacity where it was dropped.
        // Once REORDER_TIME has passed, the settling icon is cleared.
        if (reorderRemove && reorderSettlingIcon != null) {
            canvas.save();
            Icon icon = reorderSettlingIcon;
            long delta = System.currentTimeMillis() - reorderChangeTime;
            if (delta > REORDER_TIME) {
                reorderSettlingIcon = null;
            }
            float reorderScale = MathUtils.clampedMap(delta, 0, REORDER_TIME, REORDER_SIZE, 0);
            canvas.scale(reorderScale, reorderScale, icon.x, icon.y);
            paint.setAlpha(128);
            canvas.drawBitmap(icon.bitmap, icon.x - iconSize / 2f, icon.y - iconSize / 2f, paint);
            canvas.restore();
            paint.setAlpha(255);
            invalidate();
        }

        canvas.restore();
        // Keeps asking for frames while a transition, drag, resize or loading spin is running. The
        // other animations request their own frames above.
        if (state.changing() || reorderIcon != null || isResizing || currentMode == Mode.LOADING) {
            invalidate();
        }
    }

    /**
     * Closed uses maxCellSize, which with cornerOffset gives the closed circle's centre. Open uses
     * the current cell size: with a cell size of 72 and cornerOffset 20, that is height − 56 −
     * bottomMargin.
     */
    private float getOriginY(boolean closed) {
        return getHeight() - (closed ? maxCellSize : cellSize) / 2f - cornerOffset - bottomMargin;
    }

    /**
     * Mirrors getOriginY across the two corners: left-handed measures from x = 0, otherwise from
     * the right edge.
     */
    private float getOriginX(boolean closed) {
        return leftHanded ? (closed ? maxCellSize : cellSize) / 2f + cornerOffset : getWidth() - (closed ? maxCellSize : cellSize) / 2f - cornerOffset;
    }

    /**
     * Does nothing while animating. In search mode it records whether search becomes active before
     * opening or closing, and open() and close() then use that to pick the main icon and circle.
     */
    public void toggle() {
        if (!state.changing()) {
            if (state == State.OPEN) {
                if (currentMode == Mode.SEARCH) {
                    searchActive = false;
                }
                close();
            } else {
                if (currentMode == Mode.SEARCH) {
                    searchActive = true;
                }
                open();
            }
        }
    }

    /**
     * The state is set before the icon and circle are chosen, so they take their closed forms. The
     * search list goes back to just its main button every time the ring closes. The listener and
     * the event bus both see the new state.
     */
    public void close() {
        if (state.open()) {
            stateChangeTime = System.currentTimeMillis();
            state = State.CLOSING;
            setCorrectMainIcon();
            setCorrectCircleBackground();
            invalidate();
            clearSearchResultIcons();
            if (listener != null) {
                listener.transition(currentMode, state);
            }
            EventBus.getDefault().post(new QuickLaunchStateChangeEvent(false, currentMode, searchActive));
        }
    }

    public void open() {
        // Opens from CLOSED or CLOSING. In launch mode it needs at least one shortcut beyond the
        // main button, while search mode opens even when empty.
        if (!state.open() && ((state.closed() && icons.size() > 1) || currentMode == Mode.SEARCH)) {
            stateChangeTime = System.currentTimeMillis();
            state = State.OPENING;
            setCorrectMainIcon();
            setCorrectCircleBackground();
            invalidate();
            if (listener != null) {
                listener.transition(currentMode, state);
            }
            EventBus.getDefault().post(new QuickLaunchStateChangeEvent(true, currentMode, searchActive));
        }
    }

    /**
     * Writes element 0 of the list in use. UNDO and LOADING both show the undo icon, and switching
     * back to LAUNCH or SEARCH puts the right button back.
     */
    public void setCorrectMainIcon() {
        if (currentMode == Mode.LAUNCH) {
            if (state == State.OPEN || state == State.OPENING) {
                icons.set(0, openLaunchIcon);
            } else {
                icons.set(0, closedLaunchIcon);
            }
        } else if (currentMode == Mode.SEARCH) {
            if (searchActive) {
                icons.set(0, openSearchIcon);
            } else {
                icons.set(0, closedSearchIcon);
            }
        } else if (currentMode == Mode.UNDO) {
            icons.set(0, undoIcon);
        } else if (currentMode == Mode.LOADING) {
            icons.set(0, undoIcon);
        }
    }

    /**
     * Search mode shows the close circle while search is active. Every other mode uses the main
     * circle.
     */
    public void setCorrectCircleBackground() {
        if (currentMode == Mode.LAUNCH) {
            currentCircleBitmap = circleMainBitmap;
        } else if (currentMode == Mode.SEARCH) {
            if (searchActive) {
                currentCircleBitmap = circleCloseBitmap;
            } else {
                currentCircleBitmap = circleSearchBitmap;
            }
        } else if (currentMode == Mode.UNDO) {
            currentCircleBitmap = circleMainBitmap;
        } else if (currentMode == Mode.LOADING) {
            currentCircleBitmap = circleMainBitmap;
        }
    }

    /**
     * Hit-tests against icon offsets from a point half a cell in from the corner. It returns the
     * nearest icon within iconSize, so the hit radius is about twice the drawn half-size.
     * Otherwise it returns null. While closed or closing, only the first icon, the main button, is
     * tested.
     */
    private Icon getIconAt(float x, float y) {
        float originX = leftHanded ? cellSize / 2 : getWidth() - cellSize / 2;
        float originY = getHeight() - cellSize / 2 - bottomMargin;

        float relX = (x - originX);
        float relY = (y - originY);

        Icon closestIcon = null;
        double closestDistance = Double.MAX_VALUE;
        for (Icon icon : icons) {
            double distance = Math.hypot(relX - icon.x, relY - icon.y);
            if (distance < iconSize && distance < closestDistance) {
                closestIcon = icon;
                closestDistance = distance;
            }
            if (state.closed()) {
                break;
            }
        }
        return closestIcon;
    }

    private void cancelLongPressTask() {
        if (longPressTask != null) {
            Util.log("[LONGPRESS] Cancel long press.");
            longPressTask.cancel();
        }
    }

    /**
     * Finger up and cancel are handled before the detector, because the detector gives no callback
     * when a drag ends. On up, a drag turns into the drop animation and possibly a removal, and
     * the renumbered list is reported in a posted task.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            cancelLongPressTask();
            if (reorderIcon != null) {
                reorderIcon.reorderTime = System.currentTimeMillis();
                reorderSettlingIcon = reorderIcon;
                if (reorderRemove) {
                    // The removed icon's slot is moved to the drop point, so the shrink-away
                    // animation plays where the finger let go.
                    reorderIcon.x = reorderIcon.reorderX;
                    reorderIcon.y = reorderIcon.reorderY;
                    if (listener != null) {
                        listener.removeShortcut(reorderIcon.appInfo);
                    }
                }
                reorderChangeTime = System.currentTimeMillis();
                reorderIcon = null;
                invalidate();
                // Indices from 1 on are renumbered to list positions before the listener gets the
                // list. This is posted to the UI thread, which owns the list.
                final Runnable reorderTask = new Runnable() {
                    @Override
                    public void run() {
                        // This index even starts from 1 because index 0 is a special button.
                        for (int i = 1; i < icons.size(); i++) {
                            Icon icon = icons.get(i);
                            icon.index = i;
                        }
                        if (listener != null) {
                            listener.shortcutsReordered(icons);
                        }
                    }
                };
                post(reorderTask);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            cancelLongPressTask();
        }

        // Events the detector does not use go to the default View handling.
        boolean gesture = gestureDetector.onTouchEvent(event);
        if (!gesture) {
            return super.onTouchEvent(event);
        }
        return true;
    }

    private GestureDetector gestureDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        // Set when a long press did something, so the tap-up that ends the same touch is ignored.
        private boolean didCustomLongPressAction = false;

        // Returning false for a touch outside the launcher lets the down fall through to
        // super.onTouchEvent. If that also returns false, this view gets no more events from the
        // gesture. Inside the launcher it schedules the custom long press with the down event.
        @Override
        public boolean onDown(final MotionEvent e) {
            didCustomLongPressAction = false;
            boolean ret = inLauncher(e.getX(), e.getY());
            Util.log("InLauncher: " + ret);
            if (ret) {
                Util.log("[LONGPRESS] Schedule long press.");
                longPressTask = DelayedTask.schedule(QuickLaunchView.this, LONG_PRESS_DELAY, new Runnable() {
                    @Override
                    public void run() {
                        onCustomLongPress(e);
                    }
                });
            }
            return ret;
        }

        // In LAUNCH and SEARCH, the main button can be tapped even when closed, while ring icons
        // count only once open. The main button toggles the ring. A ring icon pulses briefly and
        // then reports appTapped. In UNDO, only the main button reacts. A tap inside the ring that
        // misses every icon closes it.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            boolean ret = false;
            if (currentMode == Mode.LOADING) {
                // Do nothing while the application list is loading.
            } else if (didCustomLongPressAction) {
                Util.log("Not processing single tap up because did a custom long press action.");
            } else {
                Util.log("Quick launch single tap up");
                final Icon icon = getIconAt(e.getX(), e.getY());
                if (icon != null) {
                    tappedIcon = icon.index;
                    tapAnimation = true;
                    tapStartTime = System.currentTimeMillis();
                    tapAnimationTime = TAP_TIME;
                    invalidate();
                    if (currentMode == Mode.LAUNCH || currentMode == Mode.SEARCH) {
                        if (state.open() || icon.index == 0) {
                            Log.d(Util.TAG, "Icon #" + icon.index + " tapped." );
                            if (icon.index == 0) {
                                if (listener != null) {
                                    listener.mainIconTapped(currentMode, state);
                                }
                                if (icons.size() == 1) {
                                    Util.log("Empty quicklaunch tap.");
                                }
                                // In launch mode with no shortcuts, open() refuses, so the ring
                                // stays shut.
                                toggle();
                                // An empty ring doesn't open; the app page is shown instead. Posted
                                // after toggle, since the page change switches to search mode.
                                if (currentMode == Mode.LAUNCH && icons.size() == 1) {
                                    EventBus.getDefault().post(new EmptyQuickLaunchTappedEvent());
                                }
                            } else {
                                // Shrink the selected icon a very small amount to indicate selection, then call launch function.
                                tapAnimationTime = TAP_TIME_SHORT;
                                tapAnimationCompletedRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Fire event, do not close.
                                        if (listener != null) {
                                            listener.appTapped(icon.appInfo);
                                        }
                                    }
                                };
                            }
                            ret = true;
                        }
                    } else if (currentMode == Mode.UNDO) {
                        if (icon.index == 0) {
                            Util.log("Undo tapped.");
                            doUndo();
                        }
                    }
                } else {
                    // A miss on the background still consumes the tap when it lands inside the
                    // launcher's reach, so it does not reach views below.
                    if (inLauncher(e.getX(), e.getY())) {
                        if (!state.closed()) {
                            close();
                        }
                        ret = true;
                    }
                }
            }
            return ret;
        }

        // On the main button, it asks the listener to switch to search, unless search is already
        // active in search mode. On a ring icon outside search mode, it picks the icon up for
        // reordering. In search mode, on an open ring, it opens the app's long-press dialog.
        public void onCustomLongPress(MotionEvent e) {
            if (currentMode == Mode.LOADING) {
                // Do nothing while the application list is loading.
            } else {
                final Icon icon = getIconAt(e.getX(), e.getY());
                Util.log("[LONGPRESS] Process long press on icon: " + icon);
                boolean doLongPressSearch = false;
                if (icon != null) {
                    if (icon == icons.get(0)) {
                        if (currentMode == Mode.LAUNCH || !searchActive) {
                            // Long press on main button, enable search.
                            Util.log("[LONGPRESS] Do long press search.");
                            doLongPressSearch = true;
                        }
                    } else {
                        AndroidUtils.doStandardLongPressVibrate(getContext());
                        didCustomLongPressAction = true;
                        if (reorderIcon == null && currentMode != Mode.SEARCH) {
                            reorderIcon = getIconAt(e.getX(), e.getY());
                            // The main button can never be dragged.
                            if (reorderIcon != null && reorderIcon.index == 0) {
                                reorderIcon = null;
                            }
                            if (reorderIcon != null) {
                                reorderRemove = false;
                                startReorderX = reorderIcon.x;
                                startReorderY = reorderIcon.y;
                                reorderIcon.reorderX = reorderIcon.x;
                                reorderIcon.reorderY = reorderIcon.y;
                                reorderChangeTime = System.currentTimeMillis();
                                invalidate();
                                EventBus.getDefault().post(new ReorderShortCutEvent());
                            }
                        } else if (currentMode == Mode.SEARCH) {
                            // In search mode, this shows the long press dialog for the pressed app.
                            if (state == State.OPEN) {
                                AndroidUtils.doStandardLongPressVibrate(getContext());
                                AppScrollerFragment.showAppLongPressDialog(activity, icon.appInfo);
                            } else {
                                Util.log("  Long press on icon suppressed because not open (fix for a gesture dectector bug)");
                            }
                        }
                    }
                }
                if (doLongPressSearch) {
                    didCustomLongPressAction = true;
                    Util.log("[LONGPRESS] Long press on launch icon, switching to search mode.");
                    AndroidUtils.doStandardLongPressVibrate(getContext());
                    if (listener != null) {
                        listener.mainIconLongPress(currentMode);
                    }
                }
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            cancelLongPressTask();
            boolean ret = false;
            // Flings during a drop's settle animation are not passed on. Above MIN_FLING_VELOCITY
            // on either axis, the listener gets the velocities and the current state.
            if (reorderSettlingIcon == null) {// Do not process flings while a reordered icon is settling
                if (Math.abs(velocityX) > MIN_FLING_VELOCITY || Math.abs(velocityY) > MIN_FLING_VELOCITY) {
                    if (listener != null) {
                        listener.onFling(velocityX, velocityY, state);
                    }
                    ret = true;
                }
            }
            if (!ret) {
                ret = super.onFling(e1, e2, velocityX, velocityY);
            }
            return ret;
        }

        // Any drag cancels the pending long press. A drag can still start a reorder if at least
        // REORDER_DELAY has passed since the down and the finger has moved less than
        // reorderStartThreshold in total, meaning the finger was held and then started moving.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            cancelLongPressTask();
            // Check if a drag shortly after the press should start reorder mode.
            if (reorderIcon == null) {
                if (e2.getEventTime() - e1.getEventTime() >= REORDER_DELAY) {
                    if (currentMode != Mode.SEARCH) {
                        double distance = Math.hypot(e2.getX() - e1.getX(), e2.getY() - e1.getY());
                        Util.log("[REORDER] Distance = " + distance);
                        if (distance < reorderStartThreshold) {
                            // Barely moved since the press: start reordering the icon under it.
                            reorderIcon = getIconAt(e1.getX(), e1.getY());
                            if (reorderIcon != null && reorderIcon.index == 0) {
                                reorderIcon = null;
                            }
                            // Unlike a long-press pickup, the start here leaves reorderX/Y alone,
                            // because the tracking step just below sets them.
                            if (reorderIcon != null && reorderIcon.index != 0) {
                                reorderRemove = false;
                                startReorderX = reorderIcon.x;
                                startReorderY = reorderIcon.y;
                                reorderChangeTime = System.currentTimeMillis();
                                EventBus.getDefault().post(new ReorderShortCutEvent());
                            }
                        }
                    }
                }

            }
            if (reorderIcon != null && reorderIcon.index != 0) {
                // Follows the finger's total movement from the down event, not the per-event
                // distance passed in.
                reorderIcon.reorderX = startReorderX + e2.getX() - e1.getX();
                reorderIcon.reorderY = startReorderY + e2.getY() - e1.getY();
                // Adds the open origin to turn the icon's offset into view coordinates, then
                // checks it against the launcher's reach. Outside it, the drop removes the
                // shortcut.
                reorderRemove = !inLauncher(reorderIcon.reorderX + getOriginX(false), reorderIcon.reorderY + getOriginY(false));

                // Hovering the finger over another ring icon swaps the two. moveIcon ignores the
                // main button.
                Icon icon = getIconAt(e2.getX(), e2.getY());
                if (icon != null && icon != reorderIcon) {
                    moveIcon(reorderIcon, icon.index);
                }
            }
            invalidate();
            return true;
        }
    };

    public boolean isSearchActive() {
        return searchActive;
    }

    public boolean isLoading() {
        return currentMode == Mode.LOADING;
    }

    /**
     * Updates the circle and main icon to match the new value, and drops any search results.
     */
    public void setSearchActive(boolean searchActive) {
        this.searchActive = searchActive;
        setCorrectCircleBackground();
        setCorrectMainIcon();
        clearSearchResultIcons();
    }

    /**
     * Does nothing when the mode is unchanged. LAUNCH and SEARCH close the ring and swap in their
     * own list. UNDO shows a snackbar the first time and returns to LAUNCH after a delay. LOADING
     * restarts the spinner at 0.
     */
    public void setMode(Mode newMode) {
        Util.log("[LONGPRESS] Set mode to " + newMode + ", current mode is " + currentMode + ", search active? " + searchActive + ", state = " + state);
        if (currentMode != newMode) {
            currentMode = newMode;
            if (currentMode == Mode.LAUNCH) {
                close();
                icons = quickLaunchIcons;
                updateIcons(icons);
            } else if (currentMode == Mode.SEARCH) {
                close();
                icons = searchResultIcons;
                updateIcons(icons);
            } else if (currentMode == Mode.UNDO) {
                // The swipe-away snackbar appears only once. The flag is saved before it is shown.
                if (!settings.hasSeenSwipeAwayMessage()) {
                    int bgColor = getResources().getColor(R.color.snackbar_default_bg_color);
                    settings.setHasSeenSwipeAwayMessage(true);
                    SnackbarManager.show(
                            Snackbar.with(activity.getApplicationContext())
                                    .text(R.string.launcher_feed_dismissed)
                                    .color(bgColor)
                                    .eventListener(mSnackBarEventListener),
                            activity
                    );
                }
                // The runnable given to delayedAction returns to LAUNCH and dismisses any
                // snackbar.
                delayedAction.start(new Runnable() {
                    @Override
                    public void run() {
                        setMode(Mode.LAUNCH);
                        SnackbarManager.dismiss();
                    }
                });
            } else if (currentMode == Mode.LOADING) {
                currentIconRotation = 0f;
            }
            setCorrectMainIcon();
            setCorrectCircleBackground();
            invalidate();
        }
    }

    /**
     * Built with a delay of three seconds, converted to milliseconds.
     */
    private DelayedAction delayedAction = new DelayedAction(TimeUnit.SECONDS.toMillis(3));

    /**
     * Replaces the listener used by later undo snackbars so it matches whether the navigation bar
     * is transparent.
     */
    public void refreshSnackBarListener(boolean isNavigationBarTransparent) {
        mSnackBarEventListener = FlowUtils.SnackBarEventListenerFactory.create(this, isNavigationBarTransparent);
    }


    /**
     * Ends the loading state by switching to LAUNCH. Any other mode is left as it is.
     */
    public void appsChanged() {
        if (currentMode == Mode.LOADING) {
            setMode(Mode.LAUNCH);
        }
    }
}
