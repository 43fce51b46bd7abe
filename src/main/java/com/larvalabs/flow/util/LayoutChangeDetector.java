/*
 * Forwards layout changes to a listener only when the bounds differ from the last bounds it
 * forwarded, comparing against its own stored Rect rather than the old values Android passes in.
 */
package com.larvalabs.flow.util;

import android.graphics.Rect;
import android.view.View;

public class LayoutChangeDetector implements View.OnLayoutChangeListener {
    public interface NewLayoutListener {
        void newLayout(int left, int top, int right, int bottom);
    }

    /**
     * Starts at all zeros, so a first layout of exactly (0, 0, 0, 0) is never reported.
     */
    private Rect lastLayout = new Rect(0, 0, 0, 0);
    private NewLayoutListener listener;

    public LayoutChangeDetector(NewLayoutListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (lastLayout.left != left || lastLayout.right != right || lastLayout.top != top || lastLayout.bottom != bottom) {
            lastLayout.set(left, top, right, bottom);
            listener.newLayout(left, top, right, bottom);
        }
    }
}
