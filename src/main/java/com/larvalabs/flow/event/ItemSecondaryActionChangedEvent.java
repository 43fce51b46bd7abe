/*
 * Wraps one Item reference taken unchanged from the constructor argument.
 */
package com.larvalabs.flow.event;

import com.larvalabs.flow.model.Item;

public class ItemSecondaryActionChangedEvent {
    public Item item;

    public ItemSecondaryActionChangedEvent(Item item) {
        this.item = item;
    }
}
