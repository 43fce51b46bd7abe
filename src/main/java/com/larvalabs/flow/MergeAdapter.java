/*
 * Joins several HeaderAdapters into one list, with an optional single header view at position 0.
 * Position-based methods subtract the header and then each child's count in turn, until the
 * position falls inside a child; that child answers with the local position. Key-based methods ask
 * the children in order and take the first answer that is not null or -1. Each added child gets an
 * observer that forwards its change events, so the merged list refreshes whenever a child does.
 */
package com.larvalabs.flow;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import com.larvalabs.flow.model.Item;

import java.util.ArrayList;

public class MergeAdapter extends HeaderAdapter {
    public static final int ITEM_ID_HEADER = -1000;
    public static final int ITEM_TYPE_HEADER = 1000;
    /**
     * Evaluates to "header_-1000".
     */
    public static final String ITEM_KEY_HEADER = "header_" + ITEM_ID_HEADER;

    private ArrayList<HeaderAdapter> adapters = new ArrayList<HeaderAdapter>();
    private View header = null;

    public void addAdapter(HeaderAdapter adapter) {
        adapters.add(adapter);
        // The observer forwards this child's change and invalidation events to the merged
        // adapter's own observers.
        adapter.registerDataSetObserver(new CascadeDataSetObserver());
    }

    public void setHeader(View header) {
        this.header = header;
    }

    /**
     * With a header and children of 3 and 5 items, position 5 becomes 4 after the header, then 4 -
     * 3 = 1, which is item 1 of the second child. A position past the end returns null.
     */
    public Object getItem(int position) {
        if (header != null) {
            if (position == 0) {
                return header;
            }

            position--;
        }
        for (HeaderAdapter adapter : adapters) {
            int size = adapter.getCount();

            if (position < size)
                return (adapter.getItem(position));

            position -= size;
        }

        return (null);
    }

    public Object getItemByKey(String key) {
        Object result = null;
        if (!ITEM_KEY_HEADER.equals(key)) {
            for (HeaderAdapter adapter : adapters) {
                result = adapter.getItemByKey(key);
                if (result != null) {
                    break;
                }
            }
        } else {
            result = header;
        }
        return result;
    }

    public int getCount() {
        int total = (header == null ? 0 : 1);

        for (HeaderAdapter adapter : adapters) {
            total += adapter.getCount();
        }

        return total;
    }

    /**
     * The header counts as one type, plus every child's type count. The result is at least 1, even
     * when there is no header and no child.
     */
    public int getViewTypeCount() {
        int total = (header == null ? 0 : 1);

        for (HeaderAdapter adapter : adapters) {
            total += adapter.getViewTypeCount();
        }

        return Math.max(total, 1); // always report at least one view type
    }

    /**
     * The header has type 0, and each child's types are offset by the header and the type counts
     * of earlier children. With a header, child A (3 items, 2 types) and child B, position 5
     * becomes 4, then 1 in B with offset 3, so the result is 3 plus B's type. A position past the
     * end gives -1.
     */
    public int getItemViewType(int position) {
        int typeOffset = (header == null ? 0 : 1);

        if (header != null) {
            if (position == 0) {
                return 0;
            }

            position--;
        }
        int result = -1;
        for (HeaderAdapter adapter : adapters) {
            int size = adapter.getCount();
            if (position < size) {
                result = typeOffset + adapter.getItemViewType(position);
                break;
            }

            position -= size;
            typeOffset += adapter.getViewTypeCount();
        }

        // By this point the logged position has been reduced by the header and by the sizes of
        // earlier children.
        Util.log("[MERGE] View type for position #" + position + " is " + result);
        return result;
    }

    @Override
    public int getItemViewTypeByKey(String key) {
        // The header key yields ITEM_TYPE_HEADER (1000). A child's answer is returned as the child
        // reports it, with no offset.
        if (!ITEM_KEY_HEADER.equals(key)) {
            for (HeaderAdapter adapter : adapters) {
                int result = adapter.getItemViewTypeByKey(key);
                if (result != -1) {
                    return result;
                }
            }
        } else {
            return ITEM_TYPE_HEADER;
        }
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list query isEnabled row by row.
        return (false);
    }

    public boolean isEnabled(int position) {
        if (header != null) {
            if (position == 0) {
                // The header row is always enabled, and positions past the end are disabled.
                return true;
            }

            position--;
        }
        for (HeaderAdapter adapter : adapters) {
            int size = adapter.getCount();

            if (position < size)
                return (adapter.isEnabled(position));

            position -= size;
        }

        return (false);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (header != null) {
            if (position == 0) {
                return header;
            }

            position--;
        }
        for (HeaderAdapter adapter : adapters) {
            int size = adapter.getCount();

            // convertView is handed to the child unchanged.
            if (position < size)
                return (adapter.getView(position, convertView, parent));

            position -= size;
        }

        return (null);
    }

    public View getViewByKey(View convertView, ViewGroup parent, String key) {
        View result = null;
        if (!key.equals(ITEM_KEY_HEADER)) {
            for (HeaderAdapter adapter : adapters) {
                result = adapter.getViewByKey(convertView, parent, key);
                if (result != null) {
                    return result;
                }
            }
        } else {
            return header;
        }
        return null;
    }

    public long getItemId(int position) {
        if (header != null) {
            if (position == 0) {
                // The header row gets ITEM_ID_HEADER, and positions past the end get -1.
                return ITEM_ID_HEADER;
            }

            position--;
        }
        for (HeaderAdapter adapter : adapters) {
            int size = adapter.getCount();

            if (position < size)
                return (adapter.getItemId(position));

            position -= size;
        }

        return (-1);
    }

    /**
     * Because the merged notifyDataSetChanged is the HeaderAdapter override, forwarding a child's
     * change also clears the merged key cache.
     */
    private class CascadeDataSetObserver extends DataSetObserver {
        public void onChanged() {
            notifyDataSetChanged();
        }

        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    }

    public IdentityList getIdentityList() {
        IdentityList result = new IdentityList();
        fillIdentityList(result);
        return result;
    }
    
    /**
     * Create an IdentityList which contains SOLELY those items which have stable IDs across a refresh. This is
     * used to filter items from the last refresh which are no longer there and probably should not be displayed.
     */
    public IdentityList getCleanIdentityList() {
        // Only the header and NotificationAdapter children contribute; rows from every other child
        // are left out.
        IdentityList result = new IdentityList();
        if (header != null) {
            result.add(new Identity(ITEM_KEY_HEADER, 0));
        }
        for (HeaderAdapter adapter : adapters) {
            if (adapter instanceof NotificationAdapter) {
                // Since notifications have IDs that are stable across a refresh, we can keep them.
                adapter.fillIdentityList(result);
            }
        }
        return result;
    }

    /**
     * When notificationOnly is true, only NotificationAdapter children update; FeedAdapter
     * children update only when it is false.
     */
    public void quietlyUpdate(boolean notificationOnly) {
        for (HeaderAdapter adapter : adapters) {
            if (adapter instanceof FeedAdapter && !notificationOnly) {
                ((FeedAdapter)adapter).quietlyUpdate();
            } else if (adapter instanceof NotificationAdapter) {
                ((NotificationAdapter)adapter).quietlyUpdate();
            }
        }
    }

    @Override
    public int getNumHeaders() {
        return header == null ? 0 : 1;
    }

    @Override
    public boolean isHeader(int position) {
        return header != null && position == 0;
    }

    @Override
    public String getItemKey(int position) {
        // Header positions get ITEM_KEY_HEADER, Item rows get getKey() and notification rows get
        // the wrapper's key. Any other type is logged and yields null.
        String key = null;

        if (position < getNumHeaders()) {
            key = ITEM_KEY_HEADER;
        } else {
            Object listObject = getItem(position);
            if (listObject instanceof Item) {
                key = ((Item) listObject).getKey();
            } else if (listObject instanceof FlowNotificationWrapper) {
                key = ((FlowNotificationWrapper) listObject).key;
            } else {
                Util.error("Didn't recognize type for position " + position + ": " + listObject);
            }
        }

        return key;
    }

    @Override
    public void fillIdentityList(IdentityList useThisList) {
        // The header identity is added first and then each child's identities in order, matching
        // the row order.
        if (header != null) {
            useThisList.add(new Identity(ITEM_KEY_HEADER, 0));
        }
        for (HeaderAdapter adapter : adapters) {
            adapter.fillIdentityList(useThisList);
        }
    }

}
