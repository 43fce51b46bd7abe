/*
 * Wraps a single Item, keeping the reference given to the constructor.
 */
package com.larvalabs.flow.event;

import com.larvalabs.flow.model.Item;

public class ItemMarkReadUndoEvent {
    public Item item;

    public ItemMarkReadUndoEvent(Item item) {
        this.item = item;
    }
}
