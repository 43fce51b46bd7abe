// Stand-in for the unavailable TourGuide library (tourguide.tourguide), written from the app's calls.
package tourguide.tourguide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Highlights one view: playOn adds a layer to the activity's decor view with the overlay, the
 * pointer and the tooltip; cleanUp removes it again.
 */
public class TourGuide {

    /**
     * The real TourGuide also offers HorizontalRight, VerticalUpward and VerticalDownward; this
     * enum has only these two.
     */
    public enum Technique {
        Click, HorizontalLeft
    }

    private final Activity activity;
    private Technique technique;
    private Pointer pointer;
    private ToolTip toolTip;
    private Overlay overlay;
    private View anchor;
    private FrameLayout layer;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    public TourGuide with(Technique technique) {
        this.technique = technique;
        return this;
    }

    public TourGuide setPointer(Pointer pointer) {
        this.pointer = pointer;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    /** The overlay in use; once played, a default one (translucent, touches pass) when none was set. */
    public Overlay getOverlay() {
        return overlay;
    }

    public TourGuide playOn(View view) {
        anchor = view;
        if (overlay == null) {
            overlay = new Overlay();
        }
        if (view.getWidth() > 0 || view.getHeight() > 0) {
            show();
        } else {
            // Not laid out yet (e.g. called from onCreate): show once the view has a size.
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (anchor.getWidth() > 0 || anchor.getHeight() > 0) {
                        removeLayoutListener();
                        show();
                    }
                }
            };
            view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
        return this;
    }

    public void cleanUp() {
        removeLayoutListener();
        if (layer != null) {
            ViewGroup parent = (ViewGroup) layer.getParent();
            if (parent != null) {
                parent.removeView(layer);
            }
            layer = null;
        }
    }

    private void removeLayoutListener() {
        if (layoutListener != null) {
            anchor.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
    }

    private void show() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int[] decorPos = new int[2];
        int[] anchorPos = new int[2];
        decor.getLocationOnScreen(decorPos);
        anchor.getLocationOnScreen(anchorPos);
        int left = anchorPos[0] - decorPos[0];
        int top = anchorPos[1] - decorPos[1];
        // The hole is always the anchor's exact rectangle, whereas the real library's overlay can
        // also cut a circular hole.
        Rect hole = new Rect(left, top, left + anchor.getWidth(), top + anchor.getHeight());
        float density = activity.getResources().getDisplayMetrics().density;

        layer = new FrameLayout(activity);
        layer.addView(new OverlayView(activity, overlay, hole), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (pointer != null) {
            layer.addView(createPointerView(hole, density));
        }
        View toolTipView = null;
        if (toolTip != null) {
            toolTipView = createToolTipView(hole, density, decor.getWidth(), decor.getHeight());
            layer.addView(toolTipView);
        }
        decor.addView(layer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (toolTipView != null && toolTip.enterAnimation != null) {
            toolTipView.startAnimation(toolTip.enterAnimation);
        }
    }

    private View createPointerView(Rect hole, float density) {
        int size = (int) (24 * density);
        Rect bounds = new Rect();
        Gravity.apply(pointer.gravity, size, size, hole, bounds);

        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.argb(200, 255, 255, 255));
        View view = new View(activity);
        view.setBackground(dot);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = bounds.left;
        params.topMargin = bounds.top;
        view.setLayoutParams(params);

        // Click pulses in place; HorizontalLeft slides from the dot's place towards the view's left edge.
        Animation animation = null;
        if (technique == Technique.Click) {
            animation = new AlphaAnimation(1f, 0.2f);
            animation.setDuration(800);
        } else if (technique == Technique.HorizontalLeft) {
            animation = new TranslateAnimation(0, Math.min(0, hole.left - bounds.left), 0, 0);
            animation.setDuration(1200);
        }
        if (animation != null) {
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.RESTART);
            view.startAnimation(animation);
        }
        return view;
    }

    private View createToolTipView(Rect hole, float density, int maxWidth, int maxHeight) {
        int padding = (int) (12 * density);
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(padding, padding, padding, padding);
        view.setBackgroundColor(Color.argb(230, 40, 40, 40));

        TextView title = new TextView(activity);
        title.setText(toolTip.title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        view.addView(title);
        TextView description = new TextView(activity);
        description.setText(toolTip.description);
        description.setTextColor(Color.WHITE);
        description.setTextSize(14);
        view.addView(description);

        view.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();

        // Above the view for TOP, below it otherwise; LEFT/RIGHT extend from the view's centre
        // to that side, otherwise centred on it. Kept on screen.
        int top = (toolTip.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? hole.top - height : hole.bottom;
        int horizontal = toolTip.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int left;
        if (horizontal == Gravity.LEFT) {
            left = hole.centerX() - width;
        } else if (horizontal == Gravity.RIGHT) {
            left = hole.centerX();
        } else {
            left = hole.centerX() - width / 2;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = Math.max(0, Math.min(left, maxWidth - width));
        params.topMargin = Math.max(0, Math.min(top, maxHeight - height));
        view.setLayoutParams(params);
        return view;
    }

    /** Draws the overlay colour everywhere except over the highlighted view. */
    private static class OverlayView extends View {

        private final Overlay overlay;
        private final Rect hole;
        private final Paint paint = new Paint();

        OverlayView(Context context, Overlay overlay, Rect hole) {
            super(context);
            this.overlay = overlay;
            this.hole = hole;
            paint.setColor(overlay.backgroundColor);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            canvas.drawRect(0, 0, width, hole.top, paint);
            canvas.drawRect(0, hole.bottom, width, height, paint);
            canvas.drawRect(0, hole.top, hole.left, hole.bottom, paint);
            canvas.drawRect(hole.right, hole.top, width, hole.bottom, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touches on the highlighted view always reach it; elsewhere they stop here only
            // when the overlay disables clicks.
            return overlay.disableClick && !hole.contains((int) event.getX(), (int) event.getY());
        }
    }
}
