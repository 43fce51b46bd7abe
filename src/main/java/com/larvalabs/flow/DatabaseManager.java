/*
 * Wraps an ORMLite-backed DatabaseHelper in a process-wide singleton that reads and writes wish
 * lists, feed items, app usage records, home-screen app shortcuts, the phone user profile, widgets
 * and RSS feeds. One of the init overloads must run before getInstance returns anything but null,
 * and later init calls are ignored. Nearly every method catches SQLException, prints it or logs
 * it, and returns null, 0, false or a zeroed Result, so callers must check those values. Lookups
 * by a column take the first matching row, so duplicate rows are tolerated quietly except in
 * findBySourceId.
 */
package com.larvalabs.flow;

import android.content.ComponentName;
import android.content.Context;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.larvalabs.flow.launcher.AppInfo;
import com.larvalabs.flow.model.AppShortcut;
import com.larvalabs.flow.model.AppUsageData;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.model.PhoneUserProfile;
import com.larvalabs.flow.model.RSSFeed;
import com.larvalabs.flow.model.Widget;
import com.larvalabs.flow.model.WishList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DatabaseManager {

    /**
     * Set by whichever init overload runs first and never reset afterwards; it stays null until
     * then.
     */
    private static DatabaseManager instance;
    /**
     * Source of every DAO used below; each method fetches its DAO through getHelper() on each
     * call.
     */
    private DatabaseHelper helper;

    /**
     * Does nothing if an instance already exists, so the Context from the first call is the one
     * the helper keeps.
     */
    public static void init(Context ctx) {
        if (instance == null) {
            instance = new DatabaseManager(ctx);
        }
    }

    /**
     * Same as the single-argument init but with a chosen database file; if an instance already
     * exists the file name passed here is ignored.
     */
    public static void init(Context ctx, String databaseFileName) {
        if (instance == null) {
            instance = new DatabaseManager(ctx, databaseFileName);
        }
    }

    /**
     * Returns null if neither init overload has run yet.
     */
    public static DatabaseManager getInstance() {
        return instance;
    }

    private DatabaseManager(Context ctx) {
        helper = new DatabaseHelper(ctx);
    }

    private DatabaseManager(Context ctx, String databaseFileName) {
        helper = new DatabaseHelper(ctx, databaseFileName);
    }

    public DatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Returns null, not an empty list, when the query throws.
     */
    public List<WishList> getAllWishLists() {
        List<WishList> wishLists = null;
        try {
            wishLists = getHelper().getWishListDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return wishLists;

    }

    public void addWishList(WishList wishList) {
        try {
            getHelper().getWishListDao().create(wishList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<Item> getAllItems() {
        List<Item> items = null;
        try {
            items = getHelper().getItemDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Filters on the serviceType column, matched against the type's service id rather than the
     * enum itself; returns null on failure.
     */
    public List<Item> getAllItemsForService(DataService.DataType type) {
        List<Item> items = null;
        try {
            QueryBuilder<Item, Integer> itemQb = getHelper().getItemDao().queryBuilder();
            itemQb.where().eq("serviceType", type.getServiceId());
            items = itemQb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Trims the item table down to roughly the newest numberToKeep rows and returns how many rows
     * were removed, or 0 when nothing needed removing or a query failed.
     */
    public int deleteOldItems(int numberToKeep) {
        try {
            Dao<Item, Integer> itemDao = getHelper().getItemDao();
            long count = itemDao.countOf();
            // Nothing to trim, so the table is left untouched and no cursor is opened.
            if (count <= numberToKeep) {
                return 0;
            } else {
                // Find date of item that is at position numberToKeep (when ordering by date).
                QueryBuilder<Item, Integer> builder = itemDao.queryBuilder();
                // Newest first, so position numberToKeep - 1 holds the oldest row meant to survive
                // the cutoff.
                builder.orderBy("itemCreateDate", false);
                // Secondary order on id keeps rows with equal dates in a fixed order, so the same
                // row is picked on repeated runs.
                builder.orderBy("id", false);
                // The cast depends on the Android ORMLite backend; the raw cursor can jump to a
                // position without mapping every row before it.
                AndroidDatabaseResults rawResults =
                        (AndroidDatabaseResults) builder.iterator().getRawResults();
                // Positions are zero-based; with 10 items and numberToKeep 3 this lands on the
                // third-newest row.
                rawResults.moveAbsolute(numberToKeep - 1);
                Item item = itemDao.mapSelectStarRow(rawResults);
                Date itemCreateDate = item.getItemCreateDate();
                // The cursor is closed before the delete statement runs on the same table.
                rawResults.close();

                // Delete second query based on date.
                DeleteBuilder<Item, Integer> db = itemDao.deleteBuilder();
                // The comparison is inclusive, so it deletes every item dated at or before the
                // cutoff row, the cutoff row itself included, along with any rows that share its
                // date.
                db.where().le("itemCreateDate", itemCreateDate);
                int numDeleted = db.delete();
                Util.log("Deleted " + numDeleted + " old entries");
                return numDeleted;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public long getItemCount() {
        long count = 0;
        try {
            count = getHelper().getItemDao().countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * The test item is recognised only by the author value "Tester"; the first such row is
     * returned, or null.
     */
    public Item findTestItem() {
        try {
            List<Item> items = getHelper().getItemDao().queryForEq("author", "Tester");
            if (items.size() > 0) {
                return items.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null both when no item matches and when more than one matches; the duplicate case
     * only logs a warning.
     */
    public Item findBySourceId(String sourceId) {
        try {
            List<Item> items = getHelper().getItemDao()
                    .queryForEq("sourceId", sourceId);
            if (items.size() > 1) {
                Util.warn("More than one item for sourceId: " + sourceId);
            } else if (items.size() > 0) {
                return items.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Row counts from one addOrUpdateItem call; both stay 0 when the call fails.
     */
    public static class Result {
        public int added = 0;
        public int updated = 0;
    }

    /**
     * Upsert keyed on sourceId. Because findBySourceId returns null for duplicates, a sourceId
     * that already has two rows gets a third row created here rather than an update.
     */
    public Result addOrUpdateItem(Item item) {
        Result result = new Result();
        try {
            Item existingItem = findBySourceId(item.getSourceId());
            // todo: possibly delete all items with this source id apart from the first one
            if (existingItem == null) {
                Util.log("Creating item with source id " + item.getSourceId());
                // create returns the number of rows inserted, so added is normally 1 on success.
                result.added += getHelper().getItemDao().create(item);
            } else {
                // Set id on new item so that it updates instead of adds on save.
                item.setId(existingItem.getId());
                // Set read status on the item to be updated to what it was on the existing one.
                item.setRead(existingItem.isRead());
                // Set create date to the same
                item.setItemCreateDate(existingItem.getItemCreateDate());
                Util.log("Updating item " + item.getId() + " / " + item.getKey() + " / " + item.getSourceId() + " - read status is " + item.isRead());
                // Read status and create date were copied above, so a refreshed item keeps them;
                // keeping the create date also keeps its place in deleteOldItems ordering.
                result.updated += getHelper().getItemDao().update(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns rows updated, 0 on error; the item must already carry its database id.
     */
    public int updateItem(Item item) {
        try {
            return getHelper().getItemDao().update(item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Deletes at most one test item per call and returns it, or null once none is found.
     */
    public Item removeTestItem() {
        Item item = findTestItem();
        if (item != null) {
            try {
                getHelper().getItemDao().delete(item);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return item;
    }

    /**
     * Repeats removeTestItem, which re-queries each time, until it reports that no test item was
     * found.
     */
    public void removeAllTestItems() {
        while (removeTestItem() != null) ;
    }

    /**
     * Returns rows inserted, 0 on error.
     */
    public int addAppUsageData(AppUsageData appUsageData) {
        try {
            int linesCreated = getHelper().getAppUsageDataDao().create(appUsageData);
            return linesCreated;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The packageName column holds whatever key the caller passes, which may be a plain package
     * name or a flattened component name; only the first match is used.
     */
    public AppUsageData getAppUsageData(String packageName) {
        try {
            List<AppUsageData> usageDatas = getHelper().getAppUsageDataDao().queryForEq("packageName", packageName);
            if (usageDatas.size() > 0) {
                return usageDatas.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inserts a record first when none exists so the update below has a row to change, then bumps
     * the count and stamps the launch time. Returns the new count, or 0 if the update throws.
     */
    public int incrementLaunchCount(String packageName) {
        int launchCount = 0;
        AppUsageData appUsageData = getAppUsageData(packageName);
        if (appUsageData == null) {
            appUsageData = new AppUsageData(packageName);
            addAppUsageData(appUsageData);
        }
        appUsageData.incrementAppLaunchCount();
        appUsageData.setLastLaunch(new Date());
        try {
            getHelper().getAppUsageDataDao().update(appUsageData);
            launchCount = appUsageData.getLaunchCount();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return launchCount;
    }

    /**
     * Derives the key through AppShortcut so it matches the key used for the same app elsewhere.
     */
    public boolean setAppHidden(AppInfo appInfo, boolean hidden) {
        String packageName = AppShortcut.getPackageNameFromAppData(appInfo);
        return setAppHidden(packageName, hidden);
    }

    /**
     * Uses the flattened component string as the key, which is a different key from the plain
     * package name of the same app.
     */
    public boolean setAppHidden(ComponentName compName, boolean hidden) {
        return setAppHidden(compName.flattenToString(), hidden);
    }

    /**
     * Returns false when the insert or update touches anything other than exactly one row or
     * throws, true otherwise; the flag is set on the object before either path writes it.
     */
    public boolean setAppHidden(String flattenedPackageName, boolean hidden) {
        boolean result = true;
        AppUsageData appUsageData = getAppUsageData(flattenedPackageName);
        boolean add = false;
        if (appUsageData == null) {
            appUsageData = new AppUsageData(flattenedPackageName);
            add = true;
        }
        appUsageData.setHidden(hidden);
        try {
            if (add) {
                int linesCreated = addAppUsageData(appUsageData);
                if (linesCreated != 1) {
                    return false;
                }
            } else {
                int linesUpdated = getHelper().getAppUsageDataDao().update(appUsageData);
                if (linesUpdated != 1) {
                    return false;
                }
            }
        } catch (SQLException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    public boolean isAppHidden(AppInfo appInfo) {
        String packageName = AppShortcut.getPackageNameFromAppData(appInfo);
        return isAppHidden(packageName);
    }

    public boolean isAppHidden(ComponentName compName) {
        return isAppHidden(compName.flattenToString());
    }

    /**
     * An app with no usage record counts as visible.
     */
    public boolean isAppHidden(String flattenedPackageName) {
        AppUsageData appUsageData = getAppUsageData(flattenedPackageName);
        if (appUsageData == null) {
            return false;
        } else {
            return appUsageData.isHidden();
        }
    }

    /**
     * Sorted by ascending position; null when the query throws.
     */
    public List<AppShortcut> getAllAppShortcutsOrderByPosition() {
        Dao<AppShortcut, Integer> appShortcutDao = getHelper().getAppShortcutDao();
        List<AppShortcut> shortcuts = null;
        try {
            QueryBuilder<AppShortcut, Integer> subQueryBuilder = appShortcutDao.queryBuilder();
            subQueryBuilder.orderBy("position", true);
            shortcuts = subQueryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return shortcuts;
    }

    /**
     * Returns the lowest position not yet taken, counting up from 0. With positions 0, 1, 3 the
     * loop reaches pos 2, sees 3 > 2 and stops, returning 2. With 0, 1, 2 it returns 3, and with
     * no shortcuts it returns 0.
     */
    public int findFirstAvailableShortcutPosition() {
        List<AppShortcut> shortcuts = getAllAppShortcutsOrderByPosition();
        int pos = 0;
        for (AppShortcut shortcut : shortcuts) {
            // See if we have a hole we can put this in.
            if (shortcut.getPosition() > pos) {
                break;
            }
            pos++;
        }
        return pos;
    }

    public static class AtMaximumAppShortcutsException extends Exception {

    }

    /**
     * Creates the shortcut at the first free position, overwriting any position the caller set.
     * Returns rows created, or 0 when a shortcut with that package name already exists or the
     * database call fails.
     */
    public int addAppShortcut(AppShortcut shortcut) throws AtMaximumAppShortcutsException {
        try {
            AppShortcut existingShortcut = getAppShortcut(shortcut.getPackageName());
            if (existingShortcut == null) {
                int pos = findFirstAvailableShortcutPosition();
                Util.log("Setting new shortcut (" + shortcut.getPackageName() + ") to position " + pos);
                shortcut.setPosition(pos);
                return getHelper().getAppShortcutDao().create(shortcut);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns rows updated, 0 on error; failures go to Util.error rather than a printed stack
     * trace.
     */
    public int updateAppShortcut(AppShortcut shortcut) {
        int linesUpdated = 0;
        try {
            linesUpdated = getHelper().getAppShortcutDao().update(shortcut);
        } catch (SQLException e) {
            Util.error("Error updating app shortcut.", e);
        }
        return linesUpdated;
    }

    public AppShortcut getAppShortcut(AppInfo appInfo) {
        return getAppShortcut(AppShortcut.getPackageNameFromAppData(appInfo));
    }

    /**
     * First shortcut whose packageName matches, or null when none matches or the query fails.
     */
    public AppShortcut getAppShortcut(String packageName) {
        try {
            List<AppShortcut> shortcuts = getHelper().getAppShortcutDao().queryForEq("packageName", packageName);
            if (shortcuts.size() > 0) {
                return shortcuts.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns rows deleted, or 0 when no shortcut matches or the delete throws.
     */
    public int removeAppShortcut(String packageName) {
        AppShortcut shortcut = getAppShortcut(packageName);
        if (shortcut != null) {
            try {
                return getHelper().getAppShortcutDao().delete(shortcut);
            } catch (SQLException e) {
                Util.error("Error removing app shortcut.", e);
            }
        }
        return 0;
    }

    /**
     * Only the first stored profile is returned; null when the table is empty or the query fails.
     */
    public PhoneUserProfile getPhoneUserProfile() {
        Dao<PhoneUserProfile, Integer> profileDao = getHelper().getPhoneUserProfileDao();
        try {
            List<PhoneUserProfile> profiles = profileDao.queryForAll();
            if (profiles.size() > 0) {
                return profiles.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces all profiles with the given one by deleting every row and then inserting. The two
     * steps are separate calls, so if the create throws the table is left with no profile and
     * false is returned.
     */
    public boolean setPhoneUserProfileInfo(PhoneUserProfile phoneUserProfile) {
        Dao<PhoneUserProfile, Integer> profileDao = getHelper().getPhoneUserProfileDao();
        boolean result = true;
        try {
            List<PhoneUserProfile> profiles = profileDao.queryForAll();
            profileDao.delete(profiles);

            profileDao.create(phoneUserProfile);
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Ordered by ascending id; null on failure.
     */
    public List<Widget> getWidgets() {
        List<Widget> widgets = null;
        try {
            QueryBuilder<Widget, Integer> widgetQb = getHelper().getWidgetDao().queryBuilder();
            widgetQb.orderBy("id", true);
            widgets = getHelper().getWidgetDao().query(widgetQb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return widgets;
    }

    /**
     * Matches the widgetId column, which updateWidgetId can change, rather than the row's own id.
     */
    public Widget getWidget(int widgetId) {
        try {
            List<Widget> widgets = getHelper().getWidgetDao().queryForEq("widgetId", widgetId);
            if (widgets.size() > 0) {
                return widgets.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the new widget only when exactly one row was inserted; returns null when that
     * widgetId is already stored, when the insert reports another count, or on error.
     */
    public Widget addWidget(int widgetId, String component) {
        try {
            Widget existing = getWidget(widgetId);
            if (existing == null) {
                Widget widget = new Widget(widgetId);
                widget.setComponent(component);
                int linesCreated = getHelper().getWidgetDao().create(widget);
                if (linesCreated == 1) {
                    return widget;
                }
            } else {
                return null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 0 both for an empty table and when counting fails.
     */
    public long getWidgetCount() {
        long count = 0;
        try {
            count = getHelper().getWidgetDao().countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Re-keys a stored widget to a new widgetId; true only when a widget with the old id exists
     * and exactly one row is updated.
     */
    public boolean updateWidgetId(int oldWidgetId, int newWidgetId) {
        boolean result = false;
        try {
            Widget existing = getWidget(oldWidgetId);
            if (existing != null) {
                existing.setWidgetId(newWidgetId);
                int linesUpdated = getHelper().getWidgetDao().update(existing);
                if (linesUpdated == 1) {
                    result = true;
                }
            }
        } catch (SQLException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Stores a new size on an existing widget; false when the widget is missing, the update does
     * not touch exactly one row, or it throws.
     */
    public boolean resizeWidget(int widgetId, int size) {
        boolean result = false;
        try {
            Widget existing = getWidget(widgetId);
            if (existing != null) {
                existing.setSize(size);
                int linesUpdated = getHelper().getWidgetDao().update(existing);
                if (linesUpdated == 1) {
                    result = true;
                }
            }
        } catch (SQLException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * True only when a widget with this id exists and exactly one row is deleted.
     */
    public boolean removeWidget(int widgetId) {
        boolean result = false;
        Widget widget = getWidget(widgetId);
        if (widget != null) {
            try {
                if (getHelper().getWidgetDao().delete(widget) == 1) {
                    result = true;
                }
            } catch (SQLException e) {
                result = false;
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns null when the query fails, and the three array and set builders below iterate this
     * result directly.
     */
    public List<RSSFeed> getAllRssFeeds() {
        List<RSSFeed> feeds = null;
        try {
            feeds = getHelper().getRSSFeedDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return feeds;
    }
    
    /**
     * Returns rows inserted, 0 on error.
     */
    public int addRSSFeed(RSSFeed feed ) {
        int result = 0;
        try {
            result = getHelper().getRSSFeedDao().create(feed);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Returns rows updated, 0 on error.
     */
    public int updateRSSFeed(RSSFeed feed) {
        int result = 0;
        try {
            result = getHelper().getRSSFeedDao().update(feed);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Returns rows deleted, 0 on error.
     */
    public int removeRSSFeed(RSSFeed feed) {
        int result = 0;
        try {
            result = getHelper().getRSSFeedDao().delete(feed);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * First feed stored with this exact url, or null.
     */
    public RSSFeed getRSSFeed(String url) {
        try {
            List<RSSFeed> feeds = getHelper().getRSSFeedDao().queryForEq("url", url);
            if (feeds.size() > 0) {
                return feeds.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Feed names in the order queryForAll returns them, built by the same loop shape as
     * getRSSFeedsURLArray.
     */
    public CharSequence[] getRSSFeedsTitleArray() {
        List<RSSFeed> allRssFeeds = getAllRssFeeds();
        List<String> rssFeedsNames = new ArrayList<String>();
        for(RSSFeed rss : allRssFeeds) {
            rssFeedsNames.add(rss.getName());
        }

        return rssFeedsNames.toArray(new CharSequence[rssFeedsNames.size()]);
    }

    /**
     * Feed URLs in the order queryForAll returns them.
     */
    public CharSequence[] getRSSFeedsURLArray() {
        List<RSSFeed> allRssFeeds = getAllRssFeeds();
        List<String> rssFeedsURLs = new ArrayList<String>();
        for(RSSFeed rss : allRssFeeds) {
            rssFeedsURLs.add(rss.getUrl());
        }

        return rssFeedsURLs.toArray(new CharSequence[rssFeedsURLs.size()]);
    }

    /**
     * URLs of the enabled feeds only; a set, so repeated URLs appear once, and it is empty when no
     * feed is enabled.
     */
    public Set<String> getRSSFeedsDefaultArray() {
        List<RSSFeed> allRssFeeds = getAllRssFeeds();
        Set<String> rssDefaultFeeds = new HashSet<String>();
        for( RSSFeed rss : allRssFeeds ) {
            if(rss.isEnabled()) {                
                rssDefaultFeeds.add(rss.getUrl());
            }
        }
        return rssDefaultFeeds;
    }
    

}
