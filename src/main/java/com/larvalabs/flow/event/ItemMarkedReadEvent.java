/*
 * Holds one Item; the constructor stores the reference without copying.
 */
package com.larvalabs.flow.event;

import com.larvalabs.flow.model.Item;

public class ItemMarkedReadEvent {
    public Item item;

    public ItemMarkedReadEvent(Item item) {
        this.item = item;
    }
}
