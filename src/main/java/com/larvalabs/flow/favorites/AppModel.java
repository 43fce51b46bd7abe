package com.larvalabs.flow.favorites;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * An application or shortcut placed on the previous launcher's dock, desktop or in a folder.
 * 
 */
public class AppModel extends ItemModel {

	/**
	 * The label shown under the icon
	 */
	CharSequence title;

	/**
	 * The intent that launches the app or shortcut
	 */
	Intent intent;

	/**
	 * The icon, scaled to the app icon size
	 */
	Drawable icon;

	/**
	 * For a shortcut whose icon is a resource of another package: where that icon comes from
	 */
	Intent.ShortcutIconResource iconResource;

	/**
	 * True when the shortcut's icon was stored as a bitmap rather than taken from a package
	 */
	boolean customIcon;

	/**
	 * True once the icon has been scaled to the app icon size
	 */
	boolean filtered;

	AppModel() {
	}

	public Intent getIntent() {
		return intent;
	}
}
