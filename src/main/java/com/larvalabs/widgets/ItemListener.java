/*
 * Callbacks a PhysicalScrollView sends for touch gestures on one of its items, passing the scroll
 * view, the item's view and the item's id string.
 */
package com.larvalabs.widgets;

import android.view.View;

public interface ItemListener {
    void itemPressed(PhysicalScrollView physicalScrollView, View view, String id);
    void itemTapped(PhysicalScrollView physicalScrollView, View view, String id);
    void itemDoubleClicked(PhysicalScrollView physicalScrollView, View view, String id);
    void itemLongPressed(PhysicalScrollView physicalScrollView, View view, String id);
    void itemReleased(PhysicalScrollView physicalScrollView, View view, String id);
    void itemClicked(PhysicalScrollView physicalScrollView, View view, String id);
}
