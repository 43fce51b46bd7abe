/*
 * Wraps one Item reference, stored exactly as passed to the constructor.
 */
package com.larvalabs.flow.event;

import com.larvalabs.flow.model.Item;

public class ItemLikeChangedEvent {
    public Item item;

    public ItemLikeChangedEvent(Item item) {
        this.item = item;
    }
}
