/*
 * ORMLite row for one feed, holding a generated id, a display name, an indexed url and an enabled
 * flag. ORMLite fills the fields through the no-argument constructor when it reads rows. The
 * two-argument constructor is for creating new feeds.
 */
package com.larvalabs.flow.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An RSS feed the user added for the NEWS type. New feeds start enabled.
 */
@DatabaseTable
public class RSSFeed {

    /**
     * The id stays 0 until ORMLite creates the row and assigns the generated id.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String name;

    /**
     * The index speeds up lookups by url but doesn't make urls unique.
     */
    @DatabaseField(index = true)
    private String url;

    @DatabaseField
    private boolean enabled;

    public RSSFeed() {
        super();
    }

    public RSSFeed(String name, String url) {
        super();
        this.name = name;
        this.url = url;
        this.enabled = true;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
