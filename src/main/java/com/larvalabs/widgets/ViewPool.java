/*
 * Keeps detached views for reuse, in a separate first-in, first-out list for each integer view
 * type. addView hides a view and appends it to its type's list, optionally stripping its images
 * first. getView hands back the oldest view of a type, or null, and clear detaches every pooled
 * view from its parent and drops all lists.
 */
package com.larvalabs.widgets;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.larvalabs.AndroidUtils;
import com.larvalabs.flow.R;

import java.util.LinkedList;

public class ViewPool {

    private SparseArray<LinkedList<View>> pools = new SparseArray<LinkedList<View>>();
    /**
     * Tag string read from resources and passed to AndroidUtils.removeAllImages whenever images
     * are cleared.
     */
    private String deleteTag;

    public ViewPool(Context context) {
        deleteTag = context.getResources().getString(R.string.tag_recyle);
    }

    public View getView(int type) {
        LinkedList<View> pool = pools.get(type);
        if (pool == null || pool.isEmpty()) {
            // Null tells the caller to create a new view; an emptied list stays in the map for
            // later adds.
            return null;
        } else {
            return pool.removeFirst();
        }
    }

    public void addView(int type, View view, boolean clearImages) {
        LinkedList<View> pool = pools.get(type);
        if (pool == null) {
            pool = new LinkedList<View>();
            pools.put(type, pool);
        }
        // Hidden, so a pooled view that is still attached to a parent is not shown.
        view.setVisibility(View.GONE);
        if (clearImages) {
            AndroidUtils.removeAllImages(view, deleteTag);
        }
        pool.add(view);
    }

    public void clear() {
        int n = pools.size();
        for (int i = 0; i < n; i++) {
            LinkedList<View> views = pools.valueAt(i);
            for (View view : views) {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        }
        // Views are detached first, so none stays in a layout after its pool is dropped.
        pools.clear();
    }

    public int getNumberOfTypes() {
        return pools.size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        int n = pools.size();
        boolean first = true;
        int total = 0;
        for (int i = 0; i < n; i++) {
            int k = pools.keyAt(i);
            int v = pools.valueAt(i).size();
            if (first) {
                first = false;
            } else {
                sb.append(" + ");
            }
            // Each type prints as type:count; for example, types 1 and 4 holding 3 and 2 views
            // give 1:3 + 4:2 = 5.
            sb.append(k + ":" + v);
            total += v;
        }
        sb.append(" = " + total);
        return sb.toString();
    }



}
