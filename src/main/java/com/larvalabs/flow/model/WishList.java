/*
 * Maps a named list to an ORMLite table; the no-argument constructor lets the library build
 * instances when reading rows, and the database assigns the id on insert.
 */
package com.larvalabs.flow.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A named list. DatabaseManager only stores and lists these.
 */
@DatabaseTable
public class WishList {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String name;

    public WishList() {
        super();
    }

    public WishList(String name) {
        super();
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
