/*
 * Holds a launcher's layout as dock items, desktop items, desktop app widgets and a map of folders
 * keyed by row id, filled from outside through the live lists the getters return. Static helpers
 * find the launcher settings provider authority by scanning installed providers for a known
 * permission. The app-listing methods sort the stored lists in place by screen and then flatten
 * them with getApps, which puts direct apps before folder contents. Because sorting changes the
 * shared lists, the order seen through getDockItems depends on which sorting method ran last.
 */
package com.larvalabs.flow.favorites;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A representation of the contents of a user's Launcher configuration.  You can use this class to obtain the current set of
 * applications that a Launcher shows as pinned to the dock/quick launch area, and the primary desktop of the default
 * home screen.
 * 
 */
public class Favorites {

	private static final String TAG = Favorites.class.getSimpleName();

	private static final String LAUNCHER_PERMISSION = "com.android.launcher.permission.READ_SETTINGS";
	private static final String LAUNCHER_LOLLIPOP_PERMISSION = "com.google.android.launcher.permission.READ_SETTINGS";

	/**
	 * These collections are handed out by reference, so the loader fills them directly; clear
	 * resets all four before a reload.
	 */
	private ArrayList<ItemModel> mDockItems = new ArrayList<ItemModel>();
	private ArrayList<ItemModel> mDesktopItems = new ArrayList<ItemModel>();
	private ArrayList<AppWidgetModel> mDesktopAppWidgets = new ArrayList<AppWidgetModel>();
	private HashMap<Long,FolderModel> mFolders = new HashMap<Long,FolderModel>();

	/**
	 * Logs every installed provider's authority with its read permission; a null package list or
	 * provider array is skipped.
	 */
	public static void logAllAuthorities(Context context) {

		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
		Log.d( TAG, "ALL AUTHORITIES" );

		if (packs != null) {
			for (PackageInfo pack : packs) {

				ProviderInfo[] providers = pack.providers;
				if (providers != null) {
					for (ProviderInfo provider : providers) {

						String authority = provider.authority + ", readPermission: " + provider.readPermission;
						Log.d(TAG, authority);
					}
				}
			}
		}
	}

	public static String getLauncherAuthority(Context context) {

		// search for com.android.launcher.permission.READ_SETTINGS - if it exists, that's the one
		String authority  = getAuthorityForPermission(LAUNCHER_PERMISSION, context);
		// Null means no installed provider declares the first permission as its read or write
		// permission, so the second is tried; if both fail, null is returned.
		if (authority == null) {

			// if fails, search for com.google.android.launcher.permission.READ_SETTINGS (for lollipop+)
			authority = getAuthorityForPermission( LAUNCHER_LOLLIPOP_PERMISSION, context);
		}

		return authority;
	}

	public static String getAuthorityForPermission(String permission, Context context) {

		// loop through all installed packages looking for (read or write) provider and check permissions
		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
		if (packs != null) {
			for (PackageInfo pack : packs) {
				ProviderInfo[] providers = pack.providers;
				if (providers != null) {
					for (ProviderInfo provider : providers) {
						// Matches either the read or the write permission and returns the first
						// hit in the package manager's listing order, so only one provider is
						// reported even if several share the permission.
						if (permission.equals(provider.readPermission) || permission.equals(provider.writePermission)){
							// we've found the authority belongs to the given permission
							return provider.authority;
						}
					}
				}
			}
		}

		return null;
	}


	public ArrayList<ItemModel> getDockItems() {
		return mDockItems;
	}

	/**
	 * Sorts the shared dock list in place by descending screen, which the dock uses as position;
	 * Collections.sort is stable, so items with equal screens keep their insertion order. The same
	 * list object is returned, not a copy.
	 */
	public ArrayList<ItemModel> getDockItemsRightToLeft() {

		Collections.sort(mDockItems, new Comparator<ItemModel>() {

			@Override
			public int compare(ItemModel lhs, ItemModel rhs) {

				if (lhs.screen == rhs.screen) {
					return 0;
				} else {
					return (lhs.screen > rhs.screen) ? -1 : 1;
				}
			}
		});

		return mDockItems;
	}

	/**
	 * Same in-place sort but ascending, so screens 2, 0, 1 become 0, 1, 2.
	 */
	public ArrayList<ItemModel> getDockItemsLeftToRight() {

		Collections.sort(mDockItems, new Comparator<ItemModel>() {
			
			@Override
			public int compare(ItemModel lhs, ItemModel rhs) {
				
				if (lhs.screen == rhs.screen) {
					return 0;
				} else {
					return (lhs.screen < rhs.screen) ? -1 : 1;
				}
			}
		});
		
		return mDockItems;
	}



	public ArrayList<ItemModel> getDesktopItems() {
		return mDesktopItems;
	}

	public ArrayList<AppWidgetModel> getDesktopAppWidgets() {
		return mDesktopAppWidgets;
	}
	
	public HashMap<Long,FolderModel> getFolders() {
		return mFolders;
	}
	
	/**
	 * Takes dock apps in right-to-left order first, then desktop apps, stopping once max entries
	 * are added. With max 3, two dock apps and five desktop apps, the result is both dock apps and
	 * the first desktop app. Because count is incremented before the check, a max of zero or less
	 * never matches and every app is returned.
	 */
	public ArrayList<AppModel> getFavoriteApps(int max) {
		
		ArrayList<AppModel> favorites = new ArrayList<AppModel>();
		int count = 0;
		
		// Loop through dock first, then desktop
		for (AppModel dockApp : getDockApps(true)) {
			favorites.add(dockApp);
			if (++count == max) {
				return favorites;
			}
		}
		
		for (AppModel desktopApp : getDesktopApps()) {
			favorites.add(desktopApp);
			if (++count == max) {
				return favorites;
			}
		}
		
		return favorites;
	}
	
	public ArrayList<AppModel> getDockApps(boolean reverse) {
		
		if (reverse) {
			return getApps(getDockItemsRightToLeft());
				
		} else {
			return getApps(getDockItemsLeftToRight());
		}
	}
	
	public ArrayList<AppModel> getDesktopApps() {
		
		// Sort by screen
		ArrayList<ItemModel> items = getDesktopItems();
		// Ascending by screen only; items on the same screen keep their stored order because the
		// sort is stable. This reorders the list that getDesktopItems hands out.
		Collections.sort(items, new Comparator<ItemModel>() {
			
			@Override
			public int compare(ItemModel lhs, ItemModel rhs) {
				
				if (lhs.screen == rhs.screen) {
					return 0;
				} else {
					return (lhs.screen < rhs.screen) ? -1 : 1;
				}
			}
		});
		
		return getApps(items);
	}
	
	public void clear() {
		mDockItems.clear();
		mDesktopItems.clear();
		mDesktopAppWidgets.clear();
		mFolders.clear();
	}
	
	public void logFavoriteContents() {
		logFavoriteContents(TAG);
	}
	
	public void logFavoriteContents(String tag) {
		
		Log.i(tag, "<DOCK>");
		// Dock
		ArrayList<ItemModel> infoList = getDockItemsRightToLeft();
		if (infoList != null && !infoList.isEmpty()) {
			for (ItemModel item : infoList) {
				Log.v(tag, getItemStrLog(item, false));
			}
		}
		
		// Desktop
		infoList = new ArrayList<ItemModel>();
		infoList.addAll(getDesktopItems());
		infoList.addAll(getDesktopAppWidgets());

		Log.i(tag, "<DESKTOP>");
		if (!infoList.isEmpty()) {
			for (ItemModel item : infoList) {
				Log.v(tag, getItemStrLog(item, true));
			}

		} else {
			Log.w(tag, "(empty)");
		}

		HashMap<Long,FolderModel> folders = getFolders();
		Iterator<Map.Entry<Long,FolderModel>> iter = folders.entrySet().iterator();

		Log.i(tag, "<FOLDERS>");
		while (iter.hasNext()) {
			Map.Entry<Long, FolderModel> pairs = iter.next();

			// The cast holds for maps filled by findOrMakeUserFolder, which only stores
			// UserFolderModel instances.
			UserFolderModel folderItem = (UserFolderModel) pairs.getValue();
			String folderTitle = "<empty>";
			if (folderItem.title != null && !TextUtils.isEmpty(folderItem.title)) {
				folderTitle = (String) folderItem.title;
			}
			Log.d(tag, "Screen: " + folderItem.screen
					+ ", (FOLDER) " + folderTitle );

			// Folder order will be jumbled - sorry
			ArrayList<AppModel> contents = folderItem.getContents();
			for (AppModel item : contents) {
				Log.v(tag, getItemStrLog(item, false));
			}

			iter.remove();
		}
	}
	
	/**
	 * Flattens a container list so that direct apps come first in list order, followed by each
	 * folder's contents in folder order. Any other item, such as a widget or the search widget, is
	 * dropped. For [folder(A,B), C, D], the result is [C, D, A, B]. A null or empty list gives an
	 * empty result.
	 */
	private ArrayList<AppModel> getApps(ArrayList<ItemModel> container) {
		
		ArrayList<AppModel> apps = new ArrayList<AppModel>();
		ArrayList<AppModel> primaryApps = new ArrayList<AppModel>();
		ArrayList<AppModel> secondaryApps = new ArrayList<AppModel>();

		if (container != null && !container.isEmpty()) {

			// Filter out folders for secondary so they are at the end
			for (ItemModel item : container) {
				if (item instanceof AppModel) {
					primaryApps.add((AppModel) item);
				} else if (item instanceof UserFolderModel) {
					secondaryApps.addAll(((UserFolderModel)item).getContents());
				}
			}

			apps.addAll(primaryApps);
			apps.addAll(secondaryApps);
		}

		return apps;
	}
	
	private String getItemStrLog(ItemModel item, boolean showScreen) {
		String title = null;
		String type = null;
		String screen = String.valueOf(item.screen);
		
		if (item instanceof AppModel) {
			title = String.valueOf(((AppModel)item).title);
			type = "App";
		} else if (item instanceof AppWidgetModel) {
			title = "id: " + item.toString();
			type = "Widget";
		} else if (item instanceof UserFolderModel) {
			title = ((UserFolderModel)item).title + " screen: " + item.getScreen();
			type = "Folder";	
		}
		
		// An item matching none of the three types keeps a null title, which falls back to
		// "<empty>".
		if (title == null || TextUtils.isEmpty(title)) {
			title = "<empty>";
		}
		
		return showScreen ? 
					"|____ screen: " + screen + ", (" + type + ") title: " + title
					: "|____ (" + type + ") title: " + title;
	}
	

}
