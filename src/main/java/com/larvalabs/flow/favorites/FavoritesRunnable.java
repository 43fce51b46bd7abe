/*
 * Reads every row of the launcher's favorites table through the content provider for the given
 * authority and sorts each row into the Favorites object created in the constructor. Rows are
 * dispatched by itemType: apps and shortcuts become AppModel entries placed in the dock, the
 * desktop or a folder by their container value; folders become UserFolderModel entries; app
 * widgets and the search widget are kept only when on the desktop. run must finish before
 * getFavorites is read, since the lists are filled in place, and items added before a failure
 * stay.
 */
package com.larvalabs.flow.favorites;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.larvalabs.flow.FlowApplication;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Internal, fire-and-forget class you can kick off in the background to obtain the user
 * favorites, such as the Dock and desktop.
 * 
 */
public class FavoritesRunnable implements Runnable {
    
	private static final String TAG = FavoritesRunnable.class.getSimpleName();

	private Context mContext;
	private Favorites mFavorites;
	private String mAuthority;

	public FavoritesRunnable(Context context, final String authority) {
		mContext = context;
		mFavorites = new Favorites();
		mAuthority = authority;
	}
	
	public Favorites getFavorites() {
		return mFavorites;
	}
	
	@Override
	public void run() {
		// A null authority means no launcher provider was found, so nothing is queried and the
		// favorites stay empty.
		if (mAuthority != null) {

			final ContentResolver contentResolver = mContext.getContentResolver();
			final PackageManager manager = mContext.getPackageManager();

			// Clearing first makes a repeated run replace the previous results instead of
			// appending to them.
			mFavorites.clear();
			ArrayList<ItemModel> dockItems = mFavorites.getDockItems();
			ArrayList<ItemModel> desktopItems = mFavorites.getDesktopItems();
			ArrayList<AppWidgetModel> desktopAppWidgets = mFavorites.getDesktopAppWidgets(); // these will always be on desktop though (or nowhere!)
			HashMap<Long,FolderModel> folders = mFavorites.getFolders();

			Cursor c;
			try {
				// get all the items in the favorites content provider
				c = contentResolver.query(FavoriteStore.Favorites.getContentUri(mAuthority), null, null, null, null);

				// A null cursor or a denied query returns early with empty favorites and, unlike
				// the other failure paths, sends no analytics event.
				if (c == null) {
					return;
				}
			} catch (SecurityException se) {
				Log.w(TAG, "Desktop items loading interrupted:", se);
				return;
			}

			try {
				// getColumnIndexOrThrow throws IllegalArgumentException if any of these columns is
				// missing, and the matching catch below reports that apart from other failures.
				final int idIndex = c.getColumnIndexOrThrow("_id");
				final int intentIndex = c.getColumnIndexOrThrow("intent");
				final int titleIndex = c.getColumnIndexOrThrow("title");
				final int iconTypeIndex = c.getColumnIndexOrThrow("iconType");
				final int iconIndex = c.getColumnIndexOrThrow("icon");
				final int iconPackageIndex = c.getColumnIndexOrThrow("iconPackage");
				final int iconResourceIndex = c.getColumnIndexOrThrow("iconResource");
				final int containerIndex = c.getColumnIndexOrThrow("container");
				final int itemTypeIndex = c.getColumnIndexOrThrow("itemType");
				final int appWidgetIdIndex = c.getColumnIndexOrThrow("appWidgetId");
				final int screenIndex = c.getColumnIndexOrThrow("screen");

				while (c.moveToNext()) {
					int itemType = c.getInt(itemTypeIndex);
					// Row types other than 0, 1, 2, 4 and 1001 match no case and are ignored.
					switch (itemType) {
					case 0: // application
					case 1: // shortcut
						final String intentDescription = c.getString(intentIndex);
						final Intent intent;
						try {
							intent = Intent.parseUri(intentDescription, 0);
						} catch (URISyntaxException e) {
							// A row whose intent string cannot be parsed is skipped entirely.
							continue;
						}

						AppModel info;
						if (itemType == 0) {
							info = getApplicationInfo(manager, intent, mContext);
						} else {
							info = getApplicationInfoShortcut(c, mContext, iconTypeIndex,
									iconPackageIndex, iconResourceIndex, iconIndex);
						}

						// When the activity cannot be resolved, a placeholder with the default
						// activity icon keeps the item in the list.
						if (info == null) {
							info = new AppModel();
							info.icon = manager.getDefaultActivityIcon();
						}
						if (info != null) {
							// The cursor's title replaces any label that getApplicationInfo
							// loaded.
							info.title = c.getString(titleIndex);
							info.intent = intent;

							// Get internal settings
							info.id = c.getLong(idIndex);
							final int container = c.getInt(containerIndex);
							info.container = container;
							info.screen = c.getInt(screenIndex);

							// -101 marks the dock and -100 the desktop; any other value is the row
							// id of the folder holding the item.
							switch (container) {
							case -101: // dock
								dockItems.add(info);
								break;
							case -100: // desktop
								desktopItems.add(info);
								break;
							default:
								// Item is in a user folder
								UserFolderModel folderInfo = findOrMakeUserFolder(folders, container);
								folderInfo.add(info);
								break;
							}
						}
						break;

					case 2: // folder
						final long id = c.getLong(idIndex);
						UserFolderModel folderInfo = findOrMakeUserFolder(folders, id);

						folderInfo.title = c.getString(titleIndex);
						folderInfo.id = id;
						// Get internal settings
						final int folderContainer = c.getInt(containerIndex);
						folderInfo.container = folderContainer;
						folderInfo.screen = c.getInt(screenIndex);

						// Add
						switch (folderContainer) {
						case -101: // dock
							dockItems.add(folderInfo);
							break;
						case -100: // desktop
							desktopItems.add(folderInfo);
							break;
						}

						break;

					case 4: // app widget
						final int appWidgetId = c.getInt(appWidgetIdIndex);
						AppWidgetModel appWidgetInfo = new AppWidgetModel(appWidgetId);
						appWidgetInfo.id = c.getLong(idIndex);
						appWidgetInfo.screen = c.getInt(screenIndex);

						final int appWidgetDestination = c.getInt(containerIndex);
						// Widgets are kept only on the desktop; continue drops the row and moves
						// to the next one.
						if (appWidgetDestination != -100) {
							Log.e(TAG, "Widget found where container != CONTAINER_DESKTOP -- ignoring!");
							continue;
						}
						appWidgetInfo.container = c.getInt(containerIndex);
						desktopAppWidgets.add(appWidgetInfo);
						break;

					// The search widget is of this special type
					case 1001:

						final SearchWidgetModel searchWidgetInfo = SearchWidgetModel.makeSearch();

						final int searchWidgetDestination = c.getInt(containerIndex);
						if (searchWidgetDestination != -100) {
							Log.e(TAG, "Widget found where container != CONTAINER_DESKTOP  ignoring!");
							continue;
						}
						searchWidgetInfo.id = c.getLong(idIndex);
						searchWidgetInfo.screen = c.getInt(screenIndex);
						searchWidgetInfo.container = searchWidgetDestination;

						// The search widget goes into the desktop item list rather than the widget
						// list, so getApps later drops it.
						desktopItems.add(searchWidgetInfo);
						break;
					}
				}

				FlowApplication.sendAnalyticsEvent("Favorites", "Load", "Success");

			} catch (IllegalArgumentException iae) {
				Log.w(TAG, "Ignoring Favorite apps. For URI " + mAuthority
						+ " got IllegalArgumentException: " + iae.getMessage());
				FlowApplication.sendAnalyticsEvent("Favorites", "Load", "Failed-IllegalArgumentException");

			} catch (Exception e) {
				Log.w(TAG, "Desktop items loading interrupted:", e);
				FlowApplication.sendAnalyticsEvent("Favorites", "Load", "Failed-Exception");

			} finally {
				// Closing in finally runs both on success and after each caught exception.
				c.close();
			}
		} else {
			Log.w(TAG, "Aborting favorites load. No Launcher Authority found.");
			FlowApplication.sendAnalyticsEvent("Favorites", "Load", "Failed-NullAuthority");
		}
	}
	
	private UserFolderModel findOrMakeUserFolder(HashMap<Long, FolderModel> folders, long id) {
		// Create a new folder
		// See if the folder item exists
		FolderModel model = folders.get(id);
		UserFolderModel folderInfo = null;
		if (model == null || !(model instanceof UserFolderModel)) {
			folderInfo = new UserFolderModel();
			folders.put(id, folderInfo);
		} else {
			folderInfo = (UserFolderModel) model;
		}
		return folderInfo;
	}
	
	private AppModel getApplicationInfo(PackageManager manager, final Intent intent,
			final Context context) {
		
		// resolveActivity returns null when no installed activity matches the intent, which makes
		// the caller substitute a placeholder.
		final ResolveInfo resolveInfo = manager.resolveActivity(intent, 0);
		final AppModel application;

		if (resolveInfo == null) {
			return null;
		}
		
		application = new AppModel();
		final ActivityInfo activityInfo = resolveInfo.activityInfo;

		application.icon = IconUtils.createIconThumbnail(activityInfo.loadIcon(manager), context);
		// The label falls back to the activity's label and then to an empty string, so the title
		// is never null.
		if (application.title == null || application.title.length() == 0) {
			application.title = activityInfo.loadLabel(manager);
		}
		if (application.title == null) {
			application.title = "";
		}
		// application item type
		application.itemType = 0;

		return application;
	}

	private AppModel getApplicationInfoShortcut(Cursor c, Context context,
			int iconTypeIndex, int iconPackageIndex, int iconResourceIndex, int iconIndex) {

		AppModel info = new AppModel();
		// shortcut item type
		info.itemType = 1;

		int iconType = c.getInt(iconTypeIndex);
		// iconType 0 loads a drawable from another package's resources, 1 decodes a stored bitmap,
		// and any other value uses the default activity icon.
		switch (iconType) {
		case 0: // icon from a package resource
			String packageName = c.getString(iconPackageIndex);
			String resourceName = c.getString(iconResourceIndex);
			PackageManager packageManager = context.getPackageManager();
			try {
				Resources resources = packageManager.getResourcesForApplication(packageName);
				// With a null type and package, getIdentifier needs a fully qualified name such as
				// package:type/name; otherwise it returns 0 and getDrawable throws, so the catch
				// uses the default icon, as it does for a missing package.
				final int id = resources.getIdentifier(resourceName, null, null);
				info.icon = IconUtils.createIconThumbnail(resources.getDrawable(id), context);
			} catch (Exception e) {
				info.icon = packageManager.getDefaultActivityIcon();
			}
			info.iconResource = new Intent.ShortcutIconResource();
			info.iconResource.packageName = packageName;
			info.iconResource.resourceName = resourceName;
			info.customIcon = false;
			break;

		case 1: // icon stored as a bitmap blob
			// A null blob throws on data.length, and any exception in this block falls back to the
			// default activity icon.
			byte[] data = c.getBlob(iconIndex);
			try {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				info.icon = new IconUtils.FastBitmapDrawable(
						IconUtils.createBitmapThumbnail(bitmap, context));
			} catch (Exception e) {
				packageManager = context.getPackageManager();
				info.icon = packageManager.getDefaultActivityIcon();
			}
			info.filtered = true;
			info.customIcon = true;
			break;

		default:
			info.icon = context.getPackageManager().getDefaultActivityIcon();
			info.customIcon = false;
			break;
		}

		return info;
	}

}
