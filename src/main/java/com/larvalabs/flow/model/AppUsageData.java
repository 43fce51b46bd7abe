/*
 * An ORMLite table row that stores per-package launch statistics and a hidden flag. The
 * package-name constructor starts a fresh record, and callers then update the count and dates
 * through the setters and incrementAppLaunchCount.
 */
package com.larvalabs.flow.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class AppUsageData {

    /**
     * The database assigns this on insert. It stays 0 on a new instance until then.
     */
    @DatabaseField(generatedId=true)
    private int id;

    @DatabaseField
    private String packageName;

    @DatabaseField
    private int launchCount;

    @DatabaseField
    private Date firstLaunch;

    @DatabaseField
    private Date lastLaunch;

    @DatabaseField
    private boolean hidden;

    /**
     * ORMLite needs a no-argument constructor to build the rows it reads.
     */
    public AppUsageData() {
        super();
    }

    /**
     * Starts at zero launches, with first and last launch set to the same Date instance.
     */
    public AppUsageData(String packageName) {
        super();
        this.packageName = packageName;
        launchCount = 0;
        firstLaunch = new Date();
        lastLaunch = firstLaunch;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getLaunchCount() {
        return launchCount;
    }

    public void setLaunchCount(int launchCount) {
        this.launchCount = launchCount;
    }

    /**
     * Only the counter changes; lastLaunch is left alone and has to be set separately through
     * setLastLaunch.
     */
    public void incrementAppLaunchCount() {
        this.launchCount++;
    }

    public Date getFirstLaunch() {
        return firstLaunch;
    }

    public void setFirstLaunch(Date firstLaunch) {
        this.firstLaunch = firstLaunch;
    }

    public Date getLastLaunch() {
        return lastLaunch;
    }

    public void setLastLaunch(Date lastLaunch) {
        this.lastLaunch = lastLaunch;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
