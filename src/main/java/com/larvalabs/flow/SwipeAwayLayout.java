/*
 * Lets the user swipe a card off the feed page sideways. onInterceptTouchEvent watches each
 * gesture and claims it only once the move becomes a clear horizontal drag on a card. onTouchEvent
 * then moves and fades that card, and on release either sends it off or slides it back. A sent-off
 * card posts SwipeAwayItemEvent with its key and is checked again a second later.
 */
package com.larvalabs.flow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.larvalabs.AndroidUtils;
import com.larvalabs.flow.event.SwipeAwayItemEvent;
import com.larvalabs.flow.pager.ViewPagerBlurParallax;
import com.larvalabs.widgets.PhysicalScrollView;

import de.greenrobot.event.EventBus;

/**
 * Root of the launcher screen. On the feed page it takes a horizontal swipe that starts on a feed
 * card, slides the card off and posts SwipeAwayItemEvent with its key. A swipe that starts at a
 * screen edge, off a card, or on another page is left to the pager; a vertical drag is claimed by
 * the scroll view first.
 */
public class SwipeAwayLayout extends FrameLayout {

    private static final float EDGE_DP = 32;
    private static final long ANIMATION_MILLIS = 200;
    /**
     * A card whose item is still listed this long after the event (its removal failed) slides back.
     */
    private static final long RESTORE_DELAY_MILLIS = 1000;

    private ViewPagerBlurParallax viewPager;
    private PhysicalScrollView scrollView;
    private final int touchSlop;
    private final int dismissVelocity;
    private final float edgeWidth;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private boolean edgeStart;
    private String swipeKey;
    private View swipeView;

    public SwipeAwayLayout(Context context) {
        this(context, null);
    }

    public SwipeAwayLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeAwayLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        // Flings are measured in pixels per second, and a fling counts only above eight times the
        // system minimum.
        dismissVelocity = configuration.getScaledMinimumFlingVelocity() * 8;
        edgeWidth = AndroidUtils.dipToPixels(context, EDGE_DP);
    }

    public void setViewPager(ViewPagerBlurParallax viewPager) {
        this.viewPager = viewPager;
    }

    public void setScrollView(PhysicalScrollView scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The tracker is obtained once and cleared on each down.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                velocityTracker.clear();
                velocityTracker.addMovement(ev);
                downX = ev.getX();
                downY = ev.getY();
                // For example, a down within 32dp of either side marks an edge start, which blocks
                // the swipe for the whole gesture.
                edgeStart = downX < edgeWidth || downX > getWidth() - edgeWidth;
                swipeKey = null;
                swipeView = null;
                break;
            case MotionEvent.ACTION_MOVE:
                velocityTracker.addMovement(ev);
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // A move must be on page 0, go past the touch slop, and be more than twice as wide
                // as it is tall. With dx 30 and dy 10 it qualifies, but with dy 20 it doesn't.
                if (!edgeStart && viewPager != null && viewPager.getCurrentItem() == 0 && scrollView != null
                        && Math.abs(dx) > touchSlop && Math.abs(dx) > 2 * Math.abs(dy)) {
                    // The scroll view saw the down by now and knows which card it landed on.
                    String key = scrollView.getTouchedItemKey();
                    // The swipe is only claimed when the touched key maps to a view. Otherwise the
                    // gesture stays with the children.
                    View view = key == null ? null : scrollView.getItemView(key);
                    if (view != null) {
                        swipeKey = key;
                        swipeView = view;
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a claimed card, the touch is not handled here.
        if (swipeView == null) {
            return false;
        }
        velocityTracker.addMovement(event);
        float dx = event.getX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                swipeView.setTranslationX(dx);
                // Fades in step with the distance moved. For example, dx 540 on a 1080-pixel-wide
                // layout gives alpha 0.5.
                swipeView.setAlpha(1.0f - Math.min(1.0f, Math.abs(dx) / getWidth()));
                break;
            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000);
                float vx = velocityTracker.getXVelocity();
                // A fast release only counts if it goes in the same direction as the drag, so
                // flicking back toward the start doesn't dismiss the card.
                boolean flung = Math.abs(vx) > dismissVelocity && Math.signum(vx) == Math.signum(dx);
                // With a width of 1080, the threshold is 360, using integer division. A drag of
                // 400 dismisses the card, while a slow drag of 200 slides it back.
                if (Math.abs(dx) > getWidth() / 3 || flung) {
                    swipeAway(swipeView, swipeKey, Math.signum(dx));
                } else {
                    slideBack(swipeView);
                }
                // Clearing the card ends the swipe, so later events return false until the next
                // gesture is claimed.
                swipeView = null;
                swipeKey = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                slideBack(swipeView);
                swipeView = null;
                swipeKey = null;
                break;
        }
        return true;
    }

    private void slideBack(View view) {
        view.animate().translationX(0.0f).alpha(1.0f).setDuration(ANIMATION_MILLIS);
    }

    private void swipeAway(final View view, final String key, float direction) {
        // The event is posted only after the card has fully left the screen in the drag's
        // direction.
        view.animate().translationX(direction * getWidth()).alpha(0.0f).setDuration(ANIMATION_MILLIS).withEndAction(new Runnable() {
            @Override
            public void run() {
                Util.log("Swiped away item " + key);
                EventBus.getDefault().post(new SwipeAwayItemEvent(key));
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the scroll view still maps the key to this same view, the item is
                        // still listed, so the card is brought back.
                        if (scrollView.getItemView(key) == view) {
                            slideBack(view);
                        }
                    }
                }, RESTORE_DELAY_MILLIS);
            }
        });
    }
}
