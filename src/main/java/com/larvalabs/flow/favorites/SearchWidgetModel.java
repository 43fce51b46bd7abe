package com.larvalabs.flow.favorites;

/**
 * Represents a search widget placed on the Launcher.
 *
 */
class SearchWidgetModel extends ItemModel {

	static SearchWidgetModel makeSearch() {
		SearchWidgetModel w = new SearchWidgetModel();
		// search widget item type
		w.itemType = 1001;
		return w;
	}
}
