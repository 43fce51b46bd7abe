package com.larvalabs.widgets;

/**
 * Express interest in events on a PhysicalScrollView.
 */
public interface PhysicalScrollListener {

    /**
     * Receives a progress value each time the results move.
     */
    void resultsMoved(float progress);

}
