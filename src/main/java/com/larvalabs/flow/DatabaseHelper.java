/*
 * Opens the app's SQLite file through OrmLite and creates a table for every class in TABLES, both
 * when the database is first created and on any version upgrade. Each DAO getter builds its DAO on
 * first call and returns the cached instance after that. The getters are synchronized, so two
 * concurrent first calls do not both build a DAO. A failure while creating tables is also rethrown
 * unchecked, so opening the database fails instead of continuing with missing tables.
 */
package com.larvalabs.flow;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.larvalabs.flow.model.AppShortcut;
import com.larvalabs.flow.model.AppUsageData;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.model.PhoneUserProfile;
import com.larvalabs.flow.model.RSSFeed;
import com.larvalabs.flow.model.Widget;
import com.larvalabs.flow.model.WishList;

import java.sql.SQLException;

/**
 * The app's SQLite database, one table per model class. The DAO getters wrap a failure to build
 * a DAO in a RuntimeException, since callers use them outside their try blocks.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public static final String DATABASE_NAME = "flow.db";
    /**
     * Raising this number makes the open helper call onUpgrade on existing installs. That only
     * adds missing tables; the columns of tables that already exist stay as they were.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Every persisted model must be listed here, since onCreate and onUpgrade create only these
     * classes, in this order.
     */
    private static final Class<?>[] TABLES = {
            WishList.class, Item.class, AppUsageData.class, AppShortcut.class,
            PhoneUserProfile.class, Widget.class, RSSFeed.class
    };

    /**
     * Each DAO field stays null until its getter's first call and is written only under the
     * helper's lock.
     */
    private Dao<WishList, Integer> wishListDao;
    private Dao<Item, Integer> itemDao;
    private Dao<AppUsageData, Integer> appUsageDataDao;
    private Dao<AppShortcut, Integer> appShortcutDao;
    private Dao<PhoneUserProfile, Integer> phoneUserProfileDao;
    private Dao<Widget, Integer> widgetDao;
    private Dao<RSSFeed, Integer> rssFeedDao;

    public DatabaseHelper(Context context) {
        this(context, DATABASE_NAME);
    }

    /**
     * With a different file name, a caller gets the same schema in a separate database file.
     */
    public DatabaseHelper(Context context, String databaseFileName) {
        super(context, databaseFileName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        createTables(connectionSource);
    }

    /**
     * Tables added by a newer version are created; existing tables and their rows are kept.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Util.log("Upgrading database from version " + oldVersion + " to " + newVersion);
        // Upgrading reuses the create path, so a class added to TABLES gets its table on both
        // fresh and upgraded installs.
        createTables(connectionSource);
    }

    private void createTables(ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            Util.error("Can't create database tables", e);
            // The callback signatures declare no SQLException, so it is rethrown unchecked. Tables
            // created before the failing one remain.
            throw new RuntimeException(e);
        }
    }

    /**
     * Only converts getDao's checked exception, keeping the class name in the message.
     */
    private <T> Dao<T, Integer> dao(Class<T> clazz) {
        try {
            return getDao(clazz);
        } catch (SQLException e) {
            throw new RuntimeException("Can't get DAO for " + clazz.getSimpleName(), e);
        }
    }

    /**
     * Every getter below follows this pattern. If the build throws, the field stays null, so the
     * next call tries again.
     */
    public synchronized Dao<WishList, Integer> getWishListDao() {
        if (wishListDao == null) {
            wishListDao = dao(WishList.class);
        }
        return wishListDao;
    }

    public synchronized Dao<Item, Integer> getItemDao() {
        if (itemDao == null) {
            itemDao = dao(Item.class);
        }
        return itemDao;
    }

    public synchronized Dao<AppUsageData, Integer> getAppUsageDataDao() {
        if (appUsageDataDao == null) {
            appUsageDataDao = dao(AppUsageData.class);
        }
        return appUsageDataDao;
    }

    public synchronized Dao<AppShortcut, Integer> getAppShortcutDao() {
        if (appShortcutDao == null) {
            appShortcutDao = dao(AppShortcut.class);
        }
        return appShortcutDao;
    }

    public synchronized Dao<PhoneUserProfile, Integer> getPhoneUserProfileDao() {
        if (phoneUserProfileDao == null) {
            phoneUserProfileDao = dao(PhoneUserProfile.class);
        }
        return phoneUserProfileDao;
    }

    public synchronized Dao<Widget, Integer> getWidgetDao() {
        if (widgetDao == null) {
            widgetDao = dao(Widget.class);
        }
        return widgetDao;
    }

    public synchronized Dao<RSSFeed, Integer> getRSSFeedDao() {
        if (rssFeedDao == null) {
            rssFeedDao = dao(RSSFeed.class);
        }
        return rssFeedDao;
    }
}
