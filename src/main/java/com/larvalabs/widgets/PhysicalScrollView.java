package com.larvalabs.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.larvalabs.AndroidUtils;
import com.larvalabs.flow.HeaderAdapter;
import com.larvalabs.flow.IdentityList;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.theme.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The scroller of the feed, the app grid and the app search grid. A SpringScroller does the
 * physics and the column layout; this view is its host: it turns the identity keys into views from
 * a HeaderAdapter (recycled per view type through a ViewPool), measures them for the scroller,
 * moves them to the positions the scroller reports, feeds it the touches, and turns taps into
 * ItemListener calls.
 *
 * Header items span the full width; other items get one column. With a theme
 * (setUseTheme) the columns, border, gap and squish come from it and items fill the shortest
 * column; without one the view is an icon grid filled row by row.
 *
 * The drawer (setDrawer) sits above the first item and is uncovered by openDrawer or by pulling
 * the list down. It may be a child of this view or a sibling in the same parent; as a sibling, the
 * touches over it are passed on to it.
 */
public class PhysicalScrollView extends FrameLayout implements SpringScroller.Updater, BodyAdapter {

    public interface DrawerListener {
        void drawerOpened();
        void drawerClosed();
    }

    public interface RefreshListener {
        /**
         * Progress of the pull toward a refresh, 0..1.
         */
        void pulling(float amount);
        void refreshStarted();
        void refreshEnded();
        /**
         * The pull was let go before it reached a refresh.
         */
        void released();
    }

    public interface ScrollStartListener {
        void scrollStarted();
    }

    private static final String DRAWER_KEY = "physicalscrollview_drawer";
    private static final float GRID_COLUMN_WIDTH_DP = 80;
    private static final float GRID_SPACING_DP = 8;
    /**
     * Over scroll at the top, as a fraction of the view height, that starts a refresh on release.
     */
    private static final float REFRESH_PULL = 0.15f;
    /**
     * How far below the top the list rests while refreshing.
     */
    private static final float REFRESH_OFFSET_DP = 48;

    private static class Slot {
        View view;
        int type;
        int column = -1;
        boolean header;
    }

    private SpringScroller scroller;
    private HeaderAdapter adapter;
    /**
     * The list handed over by the caller. The app adapters refill it in place and then notify.
     */
    private IdentityList adapterList;
    /**
     * The scroller's own copy, so an in-place refill still shows up as a change.
     */
    private IdentityList shownList = new IdentityList();
    private final HashMap<String, Slot> slots = new HashMap<String, Slot>();
    /**
     * Item sizes as the scroller knows them, kept while an item is off screen.
     */
    private final HashMap<String, Float> sizes = new HashMap<String, Float>();
    private final ViewPool pool;

    private ItemListener itemListener;
    private DrawerListener drawerListener;
    private RefreshListener refreshListener;
    private ScrollStartListener scrollStartListener;
    private WidgetParentView widgetParentView;
    private View drawer;

    private ThemeUtils.Theme theme;
    private float squishFactor = SpringScroller.SQUISH_FACTOR;
    private float topMargin = 0.0f;
    private boolean doubleTapSupported = true;
    private int numColumns = 1;
    private int columnWidth = 0;
    private int border = 0;
    private int gap = 0;

    private boolean framePosted = false;
    private final GestureDetector gestureDetector;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final float pixelToDip;
    private final float refreshOffset;
    private float downX;
    private float downY;
    private boolean dragging = false;
    private boolean childDisallowed = false;
    private boolean forwardToDrawer = false;
    private String touchedKey;
    private String pressedKey;
    private String tappedKey;
    private boolean tapped = false;

    private float headerTop = 0.0f;
    private boolean drawerOpen = false;
    private boolean pulling = false;
    private boolean pullArmed = false;
    private float lastPull = 0.0f;
    private boolean refreshing = false;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged();
        }

        @Override
        public void onInvalidated() {
            dataChanged();
        }
    };

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            framePosted = false;
            if (scroller == null) {
                return;
            }
            boolean moving = scroller.update();
            placeDrawer();
            // An empty scroller always reports movement, so it is only kept running while touched.
            if ((moving && shownList.size() > 0) || dragging) {
                postFrame();
            }
        }
    };

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (pressedKey != null) {
                tapped = true;
                tappedKey = pressedKey;
                View view = getItemView(pressedKey);
                if (itemListener != null && view != null) {
                    itemListener.itemTapped(PhysicalScrollView.this, view, pressedKey);
                    if (!doubleTapSupported) {
                        itemListener.itemClicked(PhysicalScrollView.this, view, pressedKey);
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            String key = tappedKey;
            tappedKey = null;
            View view = key == null ? null : getItemView(key);
            if (itemListener != null && view != null) {
                itemListener.itemClicked(PhysicalScrollView.this, view, key);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Runs on the second down, after it has set pressedKey.
            String key = tappedKey;
            tappedKey = null;
            View view = key == null ? null : getItemView(key);
            if (itemListener != null && view != null && key.equals(pressedKey)) {
                itemListener.itemDoubleClicked(PhysicalScrollView.this, view, key);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            View view = pressedKey == null ? null : getItemView(pressedKey);
            if (itemListener != null && view != null) {
                itemListener.itemLongPressed(PhysicalScrollView.this, view, pressedKey);
            }
        }
    };

    public PhysicalScrollView(Context context) {
        this(context, null);
    }

    public PhysicalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhysicalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pool = new ViewPool(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        pixelToDip = 1.0f / context.getResources().getDisplayMetrics().density;
        refreshOffset = AndroidUtils.dipToPixels(context, REFRESH_OFFSET_DP);
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    // ---- Caller API ----

    public void setAdapter(HeaderAdapter adapter, IdentityList identityList) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        removeAllItemViews();
        this.adapter = adapter;
        adapterList = identityList;
        shownList = copyOf(identityList);
        sizes.clear();
        adapter.registerDataSetObserver(dataSetObserver);
        if (getWidth() > 0 && getHeight() > 0) {
            initScroller();
        }
    }

    /**
     * The feed hands over a new list after each update; old is the list it had before.
     */
    public void listChanged(IdentityList oldList, IdentityList newList) {
        adapterList = newList;
        if (scroller != null) {
            scroller.checkOrdering(oldList, newList);
        }
        showList(copyOf(newList));
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setDoubleTapSupported(boolean doubleTapSupported) {
        this.doubleTapSupported = doubleTapSupported;
        gestureDetector.setOnDoubleTapListener(doubleTapSupported ? gestureListener : null);
    }

    public void setSquishFactor(float squishFactor) {
        this.squishFactor = squishFactor;
        if (scroller != null) {
            scroller.setSquishFactor(squishFactor);
        }
    }

    public void setTopMargin(float topMargin) {
        this.topMargin = topMargin;
        if (scroller != null) {
            scroller.setTopMargin(topMargin);
            postFrame();
        }
    }

    public void fastScrollToTop() {
        if (scroller != null) {
            scroller.quickToTop(getHeight());
            postFrame();
        }
    }

    public boolean isAtTop() {
        return scroller == null || scroller.isAtTop();
    }

    public int getColumnWidth() {
        return columnWidth;
    }

    public void setUseTheme(ThemeUtils.Theme theme) {
        this.theme = theme;
        squishFactor = ThemeUtils.getScrollSquish(theme);
        if (scroller != null) {
            scroller.setSquishFactor(squishFactor);
        }
    }

    /**
     * After a theme change: the item layouts differ per theme, so every view is dropped and the
     * list is laid out again.
     */
    public void retheme() {
        removeAllItemViews();
        sizes.clear();
        reinitialize();
    }

    /**
     * Lays the list out again from the top, keeping the pooled views.
     */
    public void reinitialize() {
        if (getWidth() > 0 && getHeight() > 0 && adapter != null) {
            initScroller();
        }
    }

    public void setDrawer(View drawer) {
        this.drawer = drawer;
        if (scroller != null) {
            scroller.setDrawerKey(drawer != null ? DRAWER_KEY : null);
        }
    }

    public void setDrawerListener(DrawerListener drawerListener) {
        this.drawerListener = drawerListener;
    }

    public void setWidgetParentView(WidgetParentView widgetParentView) {
        this.widgetParentView = widgetParentView;
    }

    public void setScrollStartListener(ScrollStartListener scrollStartListener) {
        this.scrollStartListener = scrollStartListener;
    }

    public void toggleDrawer() {
        if (scroller != null && drawer != null) {
            scroller.toggleDrawer();
            postFrame();
        }
    }

    public void openDrawer() {
        if (scroller != null && drawer != null) {
            scroller.openDrawer();
            postFrame();
        }
    }

    public void closeDrawer() {
        if (scroller != null && drawer != null) {
            scroller.closeDrawer();
            postFrame();
        }
    }

    /**
     * Widgets were added or removed: the scroller measures the drawer again on its next frame.
     */
    public void drawerChanged() {
        if (scroller != null) {
            scroller.drawerChanged();
            postFrame();
        }
    }

    public void drawerResized() {
        if (scroller != null) {
            scroller.drawerResized();
            postFrame();
        }
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void endRefresh() {
        if (!refreshing) {
            return;
        }
        refreshing = false;
        if (scroller != null) {
            scroller.exitRefreshMode();
            if (!scroller.isDragging()) {
                // A nudge starts the over scroll spring that carries the list back to the top.
                scroller.fling(0);
            }
            postFrame();
        }
        if (refreshListener != null) {
            refreshListener.refreshEnded();
        }
    }

    /**
     * Key of the item (not a header) under the gesture now in progress, or null. Set on the down
     * this view received.
     */
    public String getTouchedItemKey() {
        return touchedKey;
    }

    /**
     * The view showing the given key, or null while it is off screen.
     */
    public View getItemView(String key) {
        Slot slot = slots.get(key);
        return slot == null ? null : slot.view;
    }

    // ---- Scroller setup and list changes ----

    private static IdentityList copyOf(IdentityList list) {
        IdentityList copy = new IdentityList();
        if (list != null) {
            copy.addAll(list);
        }
        return copy;
    }

    private void computeGeometry(int width) {
        Context context = getContext();
        int minColumnWidth;
        if (theme != null) {
            minColumnWidth = ThemeUtils.getMinColumnWidth(context, theme);
            border = ThemeUtils.getBorderSize(context, theme);
            gap = ThemeUtils.getGapSize(context, theme);
        } else {
            minColumnWidth = (int) AndroidUtils.dipToPixels(context, GRID_COLUMN_WIDTH_DP);
            border = (int) AndroidUtils.dipToPixels(context, GRID_SPACING_DP);
            gap = border;
        }
        numColumns = Math.max(1, (width - 2 * border + gap) / Math.max(1, minColumnWidth + gap));
        columnWidth = (width - 2 * border - (numColumns - 1) * gap) / numColumns;
    }

    private void initScroller() {
        computeGeometry(getWidth());
        releaseAll();
        scroller = new SpringScroller(shownList.size(), border, gap, minFlingVelocity);
        scroller.setUpdater(this);
        scroller.setSquishFactor(squishFactor);
        scroller.setUseGrid(theme == null);
        scroller.init(getHeight(), numColumns, this, shownList, touchSlop);
        scroller.setTopMargin(topMargin);
        scroller.setDrawerKey(drawer != null ? DRAWER_KEY : null);
        if (refreshing) {
            scroller.enterRefreshMode(refreshOffset);
        }
        headerTop = topMargin;
        if (drawerOpen) {
            drawerOpen = false;
            if (drawerListener != null) {
                drawerListener.drawerClosed();
            }
        }
        Util.log("PhysicalScrollView: " + numColumns + " columns of " + columnWidth + "px, " + shownList.size() + " items.");
        postFrame();
    }

    /**
     * The adapter changed its data: take over the refilled list and rebind the views on screen,
     * whose keys may now stand for other data.
     */
    private void dataChanged() {
        showList(copyOf(adapterList));
        ArrayList<String> keys = new ArrayList<String>(slots.keySet());
        for (String key : keys) {
            Slot slot = bind(key);
            if (slot != null) {
                checkSlotSize(key, slot);
            }
        }
        postFrame();
    }

    private void showList(IdentityList newList) {
        if (scroller == null) {
            shownList = newList;
            return;
        }
        if (newList.size() == 0) {
            // SpringScroller.change needs at least one item afterwards.
            shownList = newList;
            initScroller();
        } else {
            scroller.change(newList);
            shownList = newList;
        }
        ArrayList<String> keys = new ArrayList<String>(slots.keySet());
        for (String key : keys) {
            if (newList.find(key) == null) {
                releaseItem(key);
                sizes.remove(key);
            }
        }
        postFrame();
    }

    private void postFrame() {
        if (!framePosted) {
            framePosted = true;
            postOnAnimation(frame);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(frame);
        framePosted = false;
    }

    // ---- Views ----

    /**
     * Gets the key's view from the adapter, reusing its current view or a pooled one of the same
     * type, and measures it. Returns null when the adapter has no view for the key.
     */
    private Slot bind(String key) {
        int type = adapter.getItemViewTypeByKey(key);
        Slot slot = slots.get(key);
        View convertView;
        if (slot != null && slot.type == type) {
            convertView = slot.view;
        } else {
            if (slot != null) {
                pool.addView(slot.type, slot.view, false);
            }
            convertView = pool.getView(type);
        }
        View view = adapter.getViewByKey(convertView, this, key);
        if (convertView != null && view != convertView) {
            pool.addView(type, convertView, false);
        }
        if (view == null) {
            slots.remove(key);
            return null;
        }
        if (slot == null) {
            slot = new Slot();
            slots.put(key, slot);
        }
        if (slot.view != view) {
            // A fresh or recycled view may carry the press scale or a swipe offset.
            view.setTranslationX(0.0f);
            view.setAlpha(1.0f);
            view.setScaleX(1.0f);
            view.setScaleY(1.0f);
        }
        slot.view = view;
        slot.type = type;
        slot.header = adapter.isHeader(key);
        if (view.getParent() != this) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null) {
                params = generateDefaultLayoutParams();
            }
            addViewInLayout(view, -1, params, true);
        }
        // Hidden until the scroller places it; an item inserted off screen may never be placed.
        view.setVisibility(slot.column >= 0 ? VISIBLE : INVISIBLE);
        measureSlot(slot);
        if (slot.column >= 0) {
            layoutSlot(slot);
        }
        return slot;
    }

    private void measureSlot(Slot slot) {
        int width = slot.header ? getWidth() : columnWidth;
        ViewGroup.LayoutParams params = slot.view.getLayoutParams();
        int heightSpec;
        if (params != null && params.height >= 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        slot.view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
    }

    private void layoutSlot(Slot slot) {
        int left = slot.header ? 0 : border + Math.max(0, slot.column) * (columnWidth + gap);
        View view = slot.view;
        view.layout(left, 0, left + view.getMeasuredWidth(), view.getMeasuredHeight());
        invalidate();
    }

    /**
     * Tells the scroller when a view's height no longer matches the size it has for the key.
     */
    private void checkSlotSize(String key, Slot slot) {
        float height = slot.view.getMeasuredHeight();
        Float known = sizes.get(key);
        if (known != null && known != height) {
            sizes.put(key, height);
            if (scroller != null) {
                scroller.checkSize(key, height);
                postFrame();
            }
        }
    }

    private void releaseAll() {
        ArrayList<String> keys = new ArrayList<String>(slots.keySet());
        for (String key : keys) {
            releaseItem(key);
        }
    }

    private void removeAllItemViews() {
        for (Slot slot : slots.values()) {
            removeView(slot.view);
        }
        slots.clear();
        pool.clear();
    }

    private boolean isItemView(View child) {
        for (Slot slot : slots.values()) {
            if (slot.view == child) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Children from the layout file (such as the drawer) get the full width and their own height.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && !isItemView(child)) {
                measureChild(child, childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (adapter != null && w > 0 && h > 0) {
            initScroller();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && !isItemView(child)) {
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
        // Item views are measured here again: a view whose content changed its height (an image
        // that finished loading) reports the new size to the scroller.
        for (String key : slots.keySet()) {
            Slot slot = slots.get(key);
            measureSlot(slot);
            layoutSlot(slot);
            checkSlotSize(key, slot);
        }
        placeDrawer();
    }

    /**
     * Keeps the drawer's bottom edge just above the first item.
     */
    private void placeDrawer() {
        if (drawer == null || scroller == null) {
            return;
        }
        float drawerTop = headerTop - drawer.getHeight() - border;
        if (drawer.getParent() == this) {
            drawer.setTranslationY(drawerTop - drawer.getTop());
        } else {
            drawer.setTranslationY(getTop() + drawerTop - drawer.getTop());
        }
    }

    // ---- BodyAdapter ----

    @Override
    public int getItemSize(String identityKey) {
        if (DRAWER_KEY.equals(identityKey)) {
            if (drawer == null) {
                return 0;
            }
            if (drawer.getMeasuredHeight() == 0) {
                drawer.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
            return drawer.getMeasuredHeight();
        }
        Slot slot = bind(identityKey);
        int height = slot == null ? 0 : slot.view.getMeasuredHeight();
        sizes.put(identityKey, (float) height);
        return height;
    }

    @Override
    public boolean isHeader(String identityKey) {
        return adapter.isHeader(identityKey);
    }

    @Override
    public void releaseItem(String identityKey) {
        Slot slot = slots.remove(identityKey);
        if (slot != null) {
            pool.addView(slot.type, slot.view, false);
        }
    }

    // ---- SpringScroller.Updater ----

    @Override
    public void setPosition(String key, int index, int column, float pos, boolean scrollerDrawerOpen, boolean drawerMoving) {
        Slot slot = slots.get(key);
        if (slot == null) {
            // A body that comes back on screen after being released.
            slot = bind(key);
            if (slot == null) {
                return;
            }
            checkSlotSize(key, slot);
        }
        if (slot.column != column) {
            slot.column = column;
            layoutSlot(slot);
            slot.view.setVisibility(VISIBLE);
        }
        slot.view.setTranslationY(pos);
        if (index == 0) {
            headerTop = pos;
        }
        // The scroller reports its drawer state with every position.
        if (scrollerDrawerOpen != drawerOpen) {
            drawerOpen = scrollerDrawerOpen;
            if (drawerListener != null) {
                if (drawerOpen) {
                    drawerListener.drawerOpened();
                } else {
                    drawerListener.drawerClosed();
                }
            }
        }
    }

    @Override
    public void scrolledTo(float pos) {
        // Every body reports its own position in setPosition; nothing here follows the raw scroll.
    }

    @Override
    public void overScrolled(SpringScroller.OverScrollState overScrollState, float percent, boolean isDragging) {
        if (overScrollState == SpringScroller.OverScrollState.START && isDragging && dragging
                && !drawerOpen && !refreshing && refreshListener != null) {
            pulling = true;
            pullArmed = percent >= REFRESH_PULL;
            lastPull = Math.max(0.0f, Math.min(1.0f, percent / REFRESH_PULL));
            refreshListener.pulling(lastPull);
        }
    }

    @Override
    public void overScrollStopped() {
        if (pulling && lastPull != 0.0f) {
            pullArmed = false;
            lastPull = 0.0f;
            refreshListener.pulling(0.0f);
        }
    }

    @Override
    public void movementStopped() {
        // Ends the softer springs of an opening drawer.
        scroller.drawerCompletedOpening();
    }

    @Override
    public void flingThresholdCrossed(boolean movingFast) {
        // The fling threshold is left at 0, so the scroller never calls this.
    }

    // ---- Touch ----

    private int columnAt(float x) {
        int column = (int) ((x - border) / Math.max(1, columnWidth + gap));
        return Math.max(0, Math.min(numColumns - 1, column));
    }

    private String keyAt(float x, float y) {
        for (String key : slots.keySet()) {
            View view = slots.get(key).view;
            float top = view.getTop() + view.getTranslationY();
            if (view.getVisibility() == VISIBLE && x >= view.getLeft() && x < view.getRight()
                    && y >= top && y < top + view.getHeight()) {
                return key;
            }
        }
        return null;
    }

    private void cancelGestures(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        gestureDetector.onTouchEvent(cancel);
        if (forwardToDrawer) {
            sendToDrawer(cancel);
            forwardToDrawer = false;
        }
        cancel.recycle();
    }

    private void sendToDrawer(MotionEvent ev) {
        int[] location = new int[2];
        drawer.getLocationOnScreen(location);
        MotionEvent event = MotionEvent.obtain(ev);
        event.setLocation(ev.getRawX() - location[0], ev.getRawY() - location[1]);
        drawer.dispatchTouchEvent(event);
        event.recycle();
    }

    private void releasePressed() {
        View view = pressedKey == null ? null : getItemView(pressedKey);
        if (itemListener != null && view != null) {
            itemListener.itemReleased(this, view, pressedKey);
        }
        pressedKey = null;
    }

    private void startDrag(MotionEvent ev) {
        dragging = true;
        // Restart from here so the list does not jump by the slop.
        scroller.startScroll(ev.getY(), columnAt(ev.getX()), pixelToDip);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        cancelGestures(ev);
        releasePressed();
        tappedKey = null;
        if (scrollStartListener != null) {
            scrollStartListener.scrollStarted();
        }
        if (widgetParentView != null) {
            widgetParentView.preventLongPress();
        }
    }

    private void endPull() {
        if (pullArmed && !refreshing) {
            refreshing = true;
            scroller.enterRefreshMode(refreshOffset);
            refreshListener.refreshStarted();
        } else if (pulling && refreshListener != null) {
            refreshListener.released();
        }
        pulling = false;
        pullArmed = false;
        lastPull = 0.0f;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (scroller == null) {
            return super.dispatchTouchEvent(ev);
        }
        float x = ev.getX();
        float y = ev.getY();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                velocityTracker.clear();
                velocityTracker.addMovement(ev);
                downX = x;
                downY = y;
                dragging = false;
                childDisallowed = false;
                tapped = false;
                // A touch that stops a fast fling is not a press.
                boolean isClick = scroller.startScroll(y, columnAt(x), pixelToDip);
                String key = keyAt(x, y);
                touchedKey = key != null && !adapter.isHeader(key) ? key : null;
                pressedKey = isClick ? touchedKey : null;
                forwardToDrawer = drawer != null && drawer.getParent() != this && drawer.isShown() && y < headerTop;
                View view = pressedKey == null ? null : getItemView(pressedKey);
                if (itemListener != null && view != null) {
                    itemListener.itemPressed(this, view, pressedKey);
                }
                gestureDetector.onTouchEvent(ev);
                postFrame();
                break;
            case MotionEvent.ACTION_MOVE:
                velocityTracker.addMovement(ev);
                if (!dragging && !childDisallowed && Math.abs(y - downY) > touchSlop
                        && Math.abs(y - downY) > Math.abs(x - downX)) {
                    startDrag(ev);
                }
                if (dragging) {
                    scroller.scrollTo(y);
                    postFrame();
                } else {
                    gestureDetector.onTouchEvent(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
                velocityTracker.addMovement(ev);
                velocityTracker.computeCurrentVelocity(1000);
                scroller.fling(dragging ? velocityTracker.getYVelocity() : 0.0f);
                if (!dragging) {
                    gestureDetector.onTouchEvent(ev);
                }
                if (!tapped) {
                    releasePressed();
                }
                endPull();
                dragging = false;
                pressedKey = null;
                touchedKey = null;
                postFrame();
                break;
            case MotionEvent.ACTION_CANCEL:
                // Back to where the touch began; the nudge lets a list held in over scroll spring back.
                scroller.cancel();
                scroller.fling(0);
                gestureDetector.onTouchEvent(ev);
                releasePressed();
                tappedKey = null;
                if (pulling && refreshListener != null) {
                    refreshListener.released();
                }
                pulling = false;
                pullArmed = false;
                lastPull = 0.0f;
                dragging = false;
                touchedKey = null;
                postFrame();
                break;
        }
        if (forwardToDrawer) {
            sendToDrawer(ev);
            if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                forwardToDrawer = false;
            }
        } else {
            super.dispatchTouchEvent(ev);
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Scrolling is handled in dispatchTouchEvent; claiming the gesture keeps it coming here.
        return true;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // A child that handles the drag itself (a scrolling widget) keeps the list from scrolling.
        childDisallowed = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
