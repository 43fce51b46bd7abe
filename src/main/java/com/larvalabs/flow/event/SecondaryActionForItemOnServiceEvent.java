/*
 * Pairs an Item with a doAction flag; both are assigned unchanged from the constructor arguments.
 */
package com.larvalabs.flow.event;

import com.larvalabs.flow.model.Item;

public class SecondaryActionForItemOnServiceEvent {
    public Item item;
    public boolean doAction;

    public SecondaryActionForItemOnServiceEvent(Item item, boolean doAction) {
        this.item = item;
        this.doAction = doAction;
    }
}
