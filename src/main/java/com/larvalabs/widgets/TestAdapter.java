/*
 * Supplies a fixed list of 60 numbered, coloured blocks for scroll testing, with no header row.
 * Heights cycle through six dp sizes and colours through seven, so the same height and colour pair
 * recurs only every 42 positions. Each item is keyed "test_" plus its position; getViewByKey
 * parses that number back and hands off to getView. fillIdentityList publishes one identity per
 * key in position order.
 */
package com.larvalabs.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.larvalabs.AndroidUtils;
import com.larvalabs.flow.HeaderAdapter;
import com.larvalabs.flow.Identity;
import com.larvalabs.flow.IdentityList;

/**
 * Fixed items for ScrollTestActivity: numbered coloured blocks of varying heights, keyed
 * "test_<position>".
 */
public class TestAdapter extends HeaderAdapter {

    private static final int ITEM_COUNT = 60;
    private static final String KEY_PREFIX = "test_";
    /**
     * Height for a position is HEIGHTS_DP[position % 6]; position 8 gets 200 dp.
     */
    private static final int[] HEIGHTS_DP = {80, 140, 200, 110, 260, 170};
    private static final int[] COLORS = {0xFFE57373, 0xFF64B5F6, 0xFF81C784, 0xFFFFD54F, 0xFFBA68C8, 0xFF4DB6AC, 0xFFFF8A65};

    private Context context;

    public TestAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return ITEM_COUNT;
    }

    @Override
    public String getItem(int position) {
        return "Item " + position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view;
        // A recycled view is assumed to be a TextView made here, so only new views get gravity and
        // text colour; height, colour and text are reset on every call.
        if (convertView == null) {
            view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.WHITE);
        } else {
            view = (TextView) convertView;
        }
        int height = (int) AndroidUtils.dipToPixels(context, HEIGHTS_DP[position % HEIGHTS_DP.length]);
        // Fresh layout params each time, because a recycled view may carry another item's height.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        view.setBackgroundColor(COLORS[position % COLORS.length]);
        view.setText(getItem(position));
        return view;
    }

    @Override
    public void setHeader(View header) {
        // No header in the test list.
    }

    @Override
    public boolean isHeader(int position) {
        return false;
    }

    @Override
    public String getItemKey(int position) {
        return KEY_PREFIX + position;
    }

    @Override
    public View getViewByKey(View convertView, ViewGroup parent, String key) {
        // Strips the prefix and parses the rest, so "test_12" renders position 12. A key without a
        // numeric suffix throws NumberFormatException.
        return getView(Integer.parseInt(key.substring(KEY_PREFIX.length())), convertView, parent);
    }

    @Override
    public void fillIdentityList(IdentityList useThisList) {
        for (int i = 0; i < ITEM_COUNT; i++) {
            // Keys go in position order 0 to 59, matching getItemKey.
            useThisList.add(new Identity(getItemKey(i), 0));
        }
    }
}
