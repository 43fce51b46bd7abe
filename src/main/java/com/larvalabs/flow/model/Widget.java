package com.larvalabs.flow.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A widget placed in the launcher's widget drawer. component is the flattened provider name;
 * size is the height in pixels chosen by resizing, 0 while the provider's minimum height applies.
 */
@DatabaseTable
public class Widget {

    @DatabaseField(generatedId=true)
    private int id;

    @DatabaseField
    private int widgetId;

    @DatabaseField
    private String component;

    @DatabaseField
    private int size;

    public Widget() {
        super();
    }

    public Widget(int widgetId) {
        super();
        this.widgetId = widgetId;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
