/*
 * Hosts app widgets in a vertical-capable LinearLayout and lets the user remove or resize one
 * after a long press on it. A GestureDetector sees every touch through onInterceptTouchEvent; a
 * long press picks the AppWidgetHostView under the finger, places the modification view over it
 * and shows a blocking view behind it. The buttons inside that modification view then act on the
 * picked widget, write the change through DatabaseManager and post EventBus events. Each layout
 * pass also posts an event, saying either that the set of widgets changed or that they only need
 * measuring again.
 */
package com.larvalabs.widgets;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.larvalabs.AndroidUtils;
import com.larvalabs.flow.DatabaseManager;
import com.larvalabs.flow.R;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.event.MeasureWidgetsEvent;
import com.larvalabs.flow.event.WidgetEvent;
import com.larvalabs.flow.event.WidgetsChangedEvent;
import com.larvalabs.flow.util.LayoutChangeDetector;

import de.greenrobot.event.EventBus;

public class WidgetParentView extends LinearLayout implements GestureDetector.OnGestureListener {

    /**
     * Gets every touch event from onInterceptTouchEvent and calls back into this view's listener
     * methods.
     */
    private GestureDetector gestureDetector;
    /**
     * Covers this view while the modification view is shown; a tap on it closes the modification
     * view, and its height follows resizes.
     */
    private View blockView;

    /**
     * Set by a long press and cleared by the next down event; while it is set, touches are kept
     * from the children.
     */
    private boolean longPressDetected = false;
    /**
     * Set by preventLongPress to stop the long press of the current gesture; onDown clears it for
     * each new gesture.
     */
    private boolean cancelLongPress = false;
    private View widgetModView;

    private View largerButton;
    private View smallerButton;

    /**
     * Pixel step by which the smaller and larger buttons change the picked widget's height.
     */
    private int sizeIncrement;

    /**
     * Widget chosen by the last long press; it stays set after the modification view is hidden.
     */
    private AppWidgetHostView selected = null;

    /**
     * Reused buffers for getGlobalVisibleRect, so no objects are made per lookup.
     */
    private Rect rect = new Rect();
    private Point globalOffset = new Point();
    private int lastChildCount;

    public WidgetParentView(Context context) {
        super(context);
        init(context, null);
    }

    public WidgetParentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WidgetParentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Runs from all three constructors.
     */
    private void init(Context context, AttributeSet attrs) {
        gestureDetector = new GestureDetector(context, this);
        sizeIncrement = getContext().getResources().getDimensionPixelSize(R.dimen.widget_size_increment);
        // Starts from the child count at construction, so the first layout posts
        // WidgetsChangedEvent only if children were added since then.
        lastChildCount = getChildCount();
        AndroidUtils.addLayoutChangeListener(this, new LayoutChangeDetector.NewLayoutListener() {
            @Override
            public void newLayout(int left, int top, int right, int bottom) {
                int newChildCount = getChildCount();
                // A new child count means widgets were added or removed; the same count means only
                // sizes or positions may have changed.
                if (newChildCount != lastChildCount) {
                    EventBus.getDefault().post(new WidgetsChangedEvent());
                }
                else {
                    EventBus.getDefault().post(new MeasureWidgetsEvent());
                }
                lastChildCount = newChildCount;
            }
        });
    }

    /**
     * Must be called before any long press, hideModView or showModView, because those use
     * widgetModView and blockView without checks.
     */
    public void setWidgetModView(View widgetModView, View blockView) {
        this.widgetModView = widgetModView;
        this.blockView = blockView;
        View deleteButton = widgetModView.findViewById(R.id.widget_remove);
        View okButton = widgetModView.findViewById(R.id.widget_ok);
        smallerButton = widgetModView.findViewById(R.id.widget_smaller);
        largerButton = widgetModView.findViewById(R.id.widget_larger);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected != null) {
                    int widgetId = selected.getAppWidgetId();
                    // The record is removed before the event is posted, so listeners see the
                    // database without this widget.
                    DatabaseManager.getInstance().removeWidget(widgetId);
                    EventBus.getDefault().post(new WidgetEvent(selected, false));
                }
                // Runs even when no widget is picked, so the modification view always closes.
                hideModView();
            }
        });

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideModView();
            }
        });

        View.OnClickListener resizeListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected != null) {
                    AppWidgetProviderInfo appWidgetProviderInfo = selected.getAppWidgetInfo();

                    // Example: height 300, sizeIncrement 50 and minResizeHeight 280. Tapping
                    // smaller gives 250, which is clamped to 280, and the smaller button is
                    // disabled; tapping larger gives 350 and enables smaller again.
                    int newSize = 0;
                    if (v == smallerButton) {
                        newSize = selected.getHeight() - sizeIncrement;
                    } else {
                        newSize = selected.getHeight() + sizeIncrement;
                        smallerButton.setEnabled(true);

                    }
                    ViewGroup.LayoutParams lp = selected.getLayoutParams();
                    if (newSize < appWidgetProviderInfo.minResizeHeight) {
                        newSize = appWidgetProviderInfo.minResizeHeight;
                        smallerButton.setEnabled(false);
                    }
                    lp.height = newSize;
                    // getHeight still returns the old height here, because the new layout params
                    // only take effect at the next layout. The blockView grows or shrinks by that
                    // same difference (-20 in the example), so it keeps covering the whole list.
                    int diff = newSize - selected.getHeight();
                    ViewGroup.LayoutParams blockLP = blockView.getLayoutParams();
                    blockLP.height = blockLP.height + diff;
                    requestLayout();
                    // The clamped height is stored, so the saved size never goes below
                    // minResizeHeight.
                    DatabaseManager.getInstance().resizeWidget(selected.getAppWidgetId(), newSize);
                }
            }
        };
        smallerButton.setOnClickListener(resizeListener);
        largerButton.setOnClickListener(resizeListener);

        blockView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideModView();
            }
        });
    }

    public void hideModView() {
        widgetModView.setVisibility(GONE);
        blockView.setVisibility(GONE);
    }

    public void showModView() {
        widgetModView.setVisibility(VISIBLE);
        blockView.setVisibility(VISIBLE);
        ViewGroup.LayoutParams lp = blockView.getLayoutParams();
        // Makes the blocking view as tall as this view, so it covers every widget.
        lp.height = getHeight();
        requestLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The detector sees every event, including the down that resets the long-press flags
        // before the check below.
        gestureDetector.onTouchEvent(ev);
        if (longPressDetected) {
            // Once a long press fires, the rest of the gesture is taken from the child widget and
            // comes to this view.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        longPressDetected = false;
        cancelLongPress = false;
        // Clears both flags, so a preventLongPress call lasts for one gesture only.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // Not needed.
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Not needed.
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Not needed.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Util.log("WIDGET: Long Press?");
        if (!cancelLongPress) {
            longPressDetected = true;
            Util.log("WIDGET: Long press on widget detected!");
            AndroidUtils.doStandardLongPressVibrate(getContext());
            // Uses the touch position as local coordinates; a press that is not on an
            // AppWidgetHostView still sets longPressDetected but changes nothing else.
            View child = AndroidUtils.getChildByPosition(this, e.getX(), e.getY());
            if (child instanceof AppWidgetHostView) {
                selected = (AppWidgetHostView) child;
                // Moves the modification view to the top edge of the picked widget.
                widgetModView.setTranslationY(selected.getTop());
                showModView();

                // Figure out if it is resizable
                AppWidgetProviderInfo appWidgetProviderInfo = selected.getAppWidgetInfo();
                boolean resizable = false;
                // Widgets are resizable only on Jelly Bean and later, and only when their resize
                // mode is vertical or both; a horizontal-only widget gets hidden size buttons.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (appWidgetProviderInfo.resizeMode == AppWidgetProviderInfo.RESIZE_VERTICAL
                            || appWidgetProviderInfo.resizeMode == AppWidgetProviderInfo.RESIZE_BOTH) {
                        resizable = true;
                    }
                }
                if (resizable) {
                    smallerButton.setVisibility(View.VISIBLE);
                    largerButton.setVisibility(View.VISIBLE);
                    // The smaller button is disabled when the widget is already at or below the
                    // lower of its minimum height and minimum resize height.
                    int min = Math.min(appWidgetProviderInfo.minHeight, appWidgetProviderInfo.minResizeHeight);
                    if (child.getHeight() <= min) {
                        // Disable while too small
                        smallerButton.setEnabled(false);
                    } else {
                        smallerButton.setEnabled(true);
                    }
                } else {
                    // INVISIBLE rather than GONE, so the buttons keep their space in the
                    // modification view.
                    smallerButton.setVisibility(View.INVISIBLE);
                    largerButton.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            Util.log("WIDGET: No.");
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Not needed.
        return false;
    }

    public void preventLongPress() {
        // Only has an effect if it is called before the long-press timeout of the current gesture.
        cancelLongPress = true;
    }

    public AppWidgetHostView getWidgetForGlobalPosition(float x, float y) {
        // Turns screen coordinates into local ones using this view's global origin. Returns null
        // if this view is not visible or the point is not on a widget.
        if (getGlobalVisibleRect(rect, globalOffset)) {
            // Example: with a global origin of (0, 200), the screen point (50, 450) is looked up
            // at local (50, 250).
            View childByPosition = AndroidUtils.getChildByPosition(this, x - globalOffset.x, y - globalOffset.y);
            if (childByPosition instanceof AppWidgetHostView) {
                return (AppWidgetHostView) childByPosition;
            }
        }
        return null;
    }

}
