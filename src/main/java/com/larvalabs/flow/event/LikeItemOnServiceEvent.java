/*
 * Pairs an Item with a likeItem flag, which is copied from the constructor's isLike argument.
 */
package com.larvalabs.flow.event;

import com.larvalabs.flow.model.Item;

public class LikeItemOnServiceEvent {
    public LikeItemOnServiceEvent(Item item, boolean isLike) {
        this.item = item;
        this.likeItem = isLike;
    }

    public Item item;
    public boolean likeItem;
}
