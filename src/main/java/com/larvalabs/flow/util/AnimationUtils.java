/*
 * Runs press-feedback scale animations on views. scaleItemDown shrinks scaleX and scaleY together
 * from 1 to a target, optionally after START_DELAY, and records the pair of animators in a static
 * map keyed by view id. scaleItemUp cancels any recorded pair and animates both axes back to 1
 * from wherever the view currently is. The X animator's listener drives what follows: when it
 * ends, it clears its own map entry and then either starts the scale-up or runs the completion
 * runnable. Views with the same id share one map entry, so a newer press replaces an older one's
 * entry.
 */
package com.larvalabs.flow.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.annotation.Nullable;
import android.view.View;

import com.larvalabs.flow.Util;

import java.util.HashMap;

public class AnimationUtils {
    /**
     * Milliseconds, as passed to setDuration. START_DELAY copies this value once when the class
     * loads, so changing DURATION later does not change START_DELAY.
     */
    public static long DURATION = 125;
    public static long START_DELAY = DURATION;
    /**
     * Entries are added by scaleItemDown and removed when the down animation ends or is cancelled,
     * or by scaleItemUp.
     */
    private static HashMap<Integer, ScaleAnimators> viewAnimators = new HashMap<Integer, ScaleAnimators>();

    /**
     * Only touchAnimX carries a listener; touchAnimY just runs alongside it with the same delay
     * and duration.
     */
    private static class ScaleAnimators {
        public ObjectAnimator touchAnimX;
        public ObjectAnimator touchAnimY;
    }

    /**
     * Uses the default 2% shrink (0.98) and no completion runnable.
     */
    public static void scaleItemDown(final View view, boolean startImmed, final boolean alsoTriggerDoneAnimation) {
        scaleItemDown(view, startImmed, alsoTriggerDoneAnimation, 0.98f, null);
    };

    /**
     * With startImmed false, both axes wait START_DELAY before shrinking. The entry is stored
     * before the animators start, and put replaces any earlier entry for this id without
     * cancelling its animators.
     */
    public static void scaleItemDown(final View view, boolean startImmed, final boolean alsoTriggerDoneAnimation, float targetScale, @Nullable final Runnable onCompletionRunnable) {
        final ScaleAnimators animators = new ScaleAnimators();
        viewAnimators.put(view.getId(), animators);
        animators.touchAnimX = ObjectAnimator.ofFloat(view, "scaleX", 1f, targetScale);
        if (!startImmed) animators.touchAnimX.setStartDelay(START_DELAY);
        animators.touchAnimX.setDuration(DURATION);
        animators.touchAnimX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                Util.log("Scale down animation end.");
                // If alsoTriggerDoneAnimation is set, the runnable runs after the scale-up ends.
                // Otherwise it runs here. A newer press on the view keeps its entry.
                if (viewAnimators.get(view.getId()) == animators) viewAnimators.remove(view.getId());
                if (alsoTriggerDoneAnimation) {
                    scaleItemUp(view, onCompletionRunnable);
                } else if (onCompletionRunnable != null) {
                    onCompletionRunnable.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                if (viewAnimators.get(view.getId()) == animators) viewAnimators.remove(view.getId());
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        // X starts before Y is created; because both share the same delay and duration, they still
        // move in step.
        animators.touchAnimX.start();
        animators.touchAnimY = ObjectAnimator.ofFloat(view, "scaleY", 1f, targetScale);
        if (!startImmed) animators.touchAnimY.setStartDelay(START_DELAY);
        animators.touchAnimY.setDuration(DURATION);
        animators.touchAnimY.start();
    }

    /**
     * Animator.isRunning is false during a start delay, so a delayed press reports false until
     * START_DELAY has passed, and false again once the shrink has finished.
     */
    public static boolean hasTouchAnimationStarted(View view) {
        ScaleAnimators animators = viewAnimators.get(view.getId());
        return animators != null && animators.touchAnimX != null && animators.touchAnimX.isRunning();
    }

    /**
     * Starts from the current scale, so a press cut short returns smoothly: at scaleX 0.99 the
     * view animates 0.99 to 1. The runnable is attached only to the X animator.
     */
    public static void scaleItemUp(View view, @Nullable final Runnable onCompletionRunnable) {
        cancelTouchDownAnimations(view);
        Util.log("Starting up animation, starting from scale " + view.getScaleX() + ", " + view.getScaleY());
        ObjectAnimator anim;
        anim = ObjectAnimator.ofFloat(view, "scaleX", view.getScaleX(), 1f);
        // Uses a literal 125 ms rather than DURATION, so changing DURATION does not change the
        // length of the scale-up.
        anim.setDuration(125);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (onCompletionRunnable != null) onCompletionRunnable.run();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        anim.start();
        anim = ObjectAnimator.ofFloat(view, "scaleY", view.getScaleY(), 1f);
        anim.setDuration(125);
        anim.start();
        viewAnimators.remove(view.getId());
    }

    public static void cancelTouchDownAnimations(View view) {
        // Removing the entry before cancelling means the cancel listener's identity check finds no
        // entry, so it has nothing left to clear.
        ScaleAnimators animators = viewAnimators.remove(view.getId());
        if (animators != null) {
            Util.log("Cancelling touch down animation.");
            animators.touchAnimX.cancel();
            animators.touchAnimY.cancel();
        }
    }
}
