package com.larvalabs.flow.favorites;

import android.net.Uri;

/**
 * Addresses of the previous launcher's favorites content provider.
 * 
 */
public class FavoriteStore {

	/**
	 * The favorites table: one row per item on the dock, the desktop or in a folder.
	 */
	public static final class Favorites {

		/**
		 * The favorites table of the launcher provider with this authority; notify=true asks the
		 * provider for change notifications.
		 */
		public static Uri getContentUri(String authority) {
			return Uri.parse("content://" + authority + "/favorites?notify=true");
		}
	}
}
