/*
 * A list adapter base that identifies rows by string keys as well as by position, caching each
 * position's key until the data set changes. Subclasses supply the keys, the header test, views by
 * key and identity lists. getKey memoizes getItemKey, and notifyDataSetChanged clears that cache.
 */
package com.larvalabs.flow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashMap;

public abstract class HeaderAdapter extends BaseAdapter {

    private HashMap<Integer, String> keys = new HashMap<Integer, String>();
    public abstract void setHeader(View header);
    public abstract boolean isHeader(int position);
    public abstract String getItemKey(int position);
    public abstract View getViewByKey(View convertView, ViewGroup parent, String key);
    public abstract void fillIdentityList(IdentityList useThisList);
    public int getItemViewTypeByKey(String key) {
        return 0;
    }
    public int getNumHeaders() {
        return 0;
    }

    /**
     * The first call for a position computes the key through getItemKey, and later calls reuse it
     * until resetKeys runs.
     */
    public String getKey(int position) {
        String key = keys.get(position);
        if (key == null) {
            key = getItemKey(position);
            keys.put(position,  key);
        }
        return key;
    }

    /**
     * Scans positions from 0 only while isHeader(pos) holds, so only a leading, unbroken run of
     * headers is searched.
     */
    public boolean isHeader(String itemKey) {
        int pos = 0;
        while(isHeader(pos)) {
            if (itemKey.equals(getItemKey(pos))) {
                return true;
            }
            pos++;
        }
        return false;
    }

    public void resetKeys() {
        keys.clear();
    }

    /**
     * A linear scan that computes keys fresh through getItemKey rather than the cache; it returns
     * null when no row matches.
     */
    public Object getItemByKey(String key) {
        for (int i=0; i < getCount(); i++) {
            if (key.equals(getItemKey(i))) {
                return getItem(i);
            }
        }

        return null;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Clearing the cache after a change stops getKey from returning keys that were computed
        // for the old rows.
        resetKeys();
    }
}
