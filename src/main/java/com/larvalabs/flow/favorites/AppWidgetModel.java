package com.larvalabs.flow.favorites;

import android.appwidget.AppWidgetHostView;

/**
 * Represents a widget placed on the Launcher. 
 */
public class AppWidgetModel extends ItemModel {
	
	int appWidgetId;
	
	AppWidgetHostView hostView = null;
	
	AppWidgetModel(int appWidgetId) {
		// app widget item type
		itemType = 4;
		this.appWidgetId = appWidgetId;
	}

	@Override
	public String toString() {
		return Integer.toString(appWidgetId);
	}
}
