package com.larvalabs.flow.favorites;

/**
 * Base class for all items located in the favorites
 * 
 */
public class ItemModel {
	
	static final int NO_ID = -1;
	
	/**
	 * _ID of the item's row
	 */
	long id;
	
	/**
	 * Shortcut/app
	 */
	int itemType;
	
	/**
	 * Dock, desktop or id of the folder holding the item
	 */
	long container;

	
	/**
	 * Dock or desktop screen number
	 */
	int screen;

	ItemModel() {
		this.id = NO_ID;
		this.container = NO_ID;
		this.screen = -1;
	}

	/**
	 * Copies the row fields only, not subclass data.
	 */
	ItemModel(ItemModel info) {
		id = info.id;
		screen = info.screen;
		itemType = info.itemType;
		container = info.container;
	}

	public int getScreen() {
		return screen;
	}
}
