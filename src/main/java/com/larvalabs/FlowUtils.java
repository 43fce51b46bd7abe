package com.larvalabs;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.larvalabs.flow.AppSettings;
import com.larvalabs.flow.R;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.model.Item;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.EventListener;

import java.lang.ref.WeakReference;

public class FlowUtils {
    /**
     * Sizes the header for transparent or opaque system bars. With transparent system bars the header gets the taller
     * transparent height and a spacer view at its top is shown to push its contents down; otherwise the normal height is
     * used and the spacer is hidden.
     */
    public static void sizeHeaderViewsForSystemBarTransparency(View parentContainer, boolean transparentSystemBars) {
        // Both views are looked up inside parentContainer, so the layout passed in must contain
        // the spacer, or the visibility calls below throw.
        View spacer = parentContainer.findViewById(R.id.v_header_transparent_spacer);
        RelativeLayout headerMainLayout = (RelativeLayout) parentContainer.findViewById(R.id.rl_header_main_layout);

        Resources r = parentContainer.getContext().getResources();
        if (transparentSystemBars) {
            // The container's existing LayoutParams are changed in place, so the container must
            // already have them (normally from its parent); if there are none this throws.
            ViewGroup.LayoutParams layoutParams = parentContainer.getLayoutParams();
            // getDimension gives pixels as a float and the cast truncates: 80.5 becomes 80.
            layoutParams.height = (int) r.getDimension(R.dimen.header_height_transparent);
            parentContainer.setLayoutParams(layoutParams);

            spacer.setVisibility(View.VISIBLE);
        }
        else {
            ViewGroup.LayoutParams layoutParams = parentContainer.getLayoutParams();
            layoutParams.height = (int) r.getDimension(R.dimen.header_height);
            parentContainer.setLayoutParams(layoutParams);

            spacer.setVisibility(View.GONE);
        }

        parentContainer.requestLayout();
    }

    /**
     * Given an item which may or may not specify a specific URL to open item in app, try to open that, and if it fails open
     * the regular URL, and if that fails, show an alert dialog if showDialogOnError is true.
     *
     * @param context the activity context to show a dialog in, if necessary
     * @param item the item to open in app
     * @param showDialogOnError whether or not to show a dialog on error
     */
    public static void openItemInAppWithFallback(Context context, Item item, boolean showDialogOnError) {
        // openInSourceApp already falls back to the post URL, so reaching the catch means no
        // activity could handle the URL it tried last. Exceptions of any other type propagate to
        // the caller.
        try {
            FlowUtils.openInSourceApp(context, item);
        } catch (ActivityNotFoundException anfe) {
            if (showDialogOnError) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.app_not_found)
                        .setMessage(R.string.app_not_found_message)
                        .setIcon(R.drawable.ic_cube)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // The OK button has nothing to do; pressing it dismisses the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        }
    }

    /**
     * Try to open the item in an app.
     */
    public static void openInSourceApp(Context currentContext, Item item) throws ActivityNotFoundException {
        // This stays false when there is no specific URL or no app handles it, and then the post
        // URL is opened. A failure there is not caught and goes to the caller.
        boolean successfulOpenInApp = false;
        if (item.hasSpecificOpenInAppUrl()) {
            try {
                AndroidUtils.openUrl(currentContext, item.getOpenInAppUrl());
                successfulOpenInApp = true;
            } catch (ActivityNotFoundException anfe) {
                Util.log("Couldn't find specific app for url, falling back to web url.");
            }
        }
        if (!successfulOpenInApp) {
            AndroidUtils.openUrl(currentContext, item.getPostUrl());
        }
    }

    /**
     * Use this factory to create a snackbar event listener to address the bottom margin / translucent system bar issue.
     */
    public static class SnackBarEventListenerFactory {

        /**
         * Generates a snackbar event listener which animates the given view out of the way of the snackbar, taking the
         * system navigation bar into account. If the navigation bar is not being shown over the content (due to having a
         * physical menu button, or a non-translucent navigation bar), then no extra offset is applied.
         *
         * When the snackbar is shown, the view is moved up after a short delay if there is an offset. When the snackbar is
         * dismissed, the view is moved back to its original position.
         *
         * @param animatingView the view to be animated by the listener (usually the view with the same parent as the
         *                         snackbar in the layout tree)
         * @param useWindowInsets whether or not the system navigation bar is translucent to the activity
         *
         * @return a listener configured accordingly
         */
        public static EventListener create(View animatingView, boolean useWindowInsets) {
            // Determine details
            int extraOffsetHackForKitKat = 0;
            // A device with a permanent menu key gets no offset below, even with transparent
            // system bars.
            boolean hasPhysicalMenuButton = ViewConfiguration.get(animatingView.getContext()).hasPermanentMenuKey();

            // getIdentifier returns 0 when the platform has no such dimension; the offset then
            // stays 0.
            int id = animatingView.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (id > 0) {
                extraOffsetHackForKitKat = animatingView.getResources().getDimensionPixelSize(id);
            }

            // Configure listener
            EventListener listener;
            // The navigation bar offset is used only when content draws behind the bar and there
            // is no permanent menu key; in every other case the offset is 0.
            if (useWindowInsets && !hasPhysicalMenuButton) {
                listener = new SnackBarEventListener(extraOffsetHackForKitKat, animatingView);
            }
            else {
                listener = new SnackBarEventListener(0, animatingView);
            }

            return listener;
        }

        /**
         * The transparency setting is read again on every call, so a listener follows the setting
         * in force when it was created.
         */
        public static EventListener create(View animatingView) {
            AppSettings appSettings = new AppSettings(animatingView.getContext());
            boolean useWindowInsets = appSettings.isTransparentSystemBarsEnabled();
            return SnackBarEventListenerFactory.create(animatingView, useWindowInsets);
        }

        private static class SnackBarEventListener implements EventListener {

            /**
             * Held weakly so the snackbar's listener does not keep the view alive; if the view has
             * been collected, the callbacks do nothing.
             */
            private WeakReference<View> animatingViewWeakReference;
            private int animationVerticalOffset;

            public SnackBarEventListener(int animationVerticalOffset, View animatingView) {
                this.animationVerticalOffset = animationVerticalOffset;
                this.animatingViewWeakReference = new WeakReference<View>(animatingView);
            }

            @Override
            public void onShow(Snackbar snackBar) {
                View view = animatingViewWeakReference.get();
                if (view != null) {
                    // Moves the view up by the snackbar height less the offset: height 144 with
                    // offset 96 gives translationY -48; with offset 0 it gives -144.
                    int offset = -(snackBar.getHeight() - animationVerticalOffset);
                    // A 35 ms start delay is used only when there is an offset.
                    int delay = animationVerticalOffset > 0 ? 35 : 0;

                    ObjectAnimator mover = ObjectAnimator.ofFloat(view, "translationY", offset);
                    mover.setInterpolator(
                            AnimationUtils.loadInterpolator(view.getContext(), R.interpolator.sb__decelerate_cubic));
                    mover.setStartDelay(delay);
                    mover.setDuration(300);
                    mover.start();
                }
            }

            @Override
            public void onShowByReplace(Snackbar snackBar) {

            }

            @Override
            public void onShown(Snackbar snackBar) {

            }

            @Override
            public void onDismiss(Snackbar snackBar) {
                View view = animatingViewWeakReference.get();
                if (view != null) {
                    // Always returns to 0, not to whatever translationY the view had before
                    // onShow.
                    ObjectAnimator mover = ObjectAnimator.ofFloat(view, "translationY", 0);
                    mover.setInterpolator(
                            AnimationUtils.loadInterpolator(view.getContext(), R.interpolator.sb__accelerate_cubic));
                    mover.setDuration(300);
                    mover.start();
                }
            }

            @Override
            public void onDismissByReplace(Snackbar snackBar) {

            }

            @Override
            public void onDismissed(Snackbar snackBar) {

            }

        }

    }

}
