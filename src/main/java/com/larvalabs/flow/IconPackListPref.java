package com.larvalabs.flow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.larvalabs.AndroidUtils;

/**
 * A ListPreference whose dialog shows an icon next to each entry. Icons are matched to entries by
 * index and drawn at the bounds the caller gave them; a tap picks the entry and closes the dialog.
 */
public class IconPackListPref extends ListPreference {

    private Drawable[] entryIcons;
    private int clickedIndex = -1;

    public IconPackListPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEntryIcons(Drawable[] entryIcons) {
        this.entryIcons = entryIcons;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        clickedIndex = findIndexOfValue(getValue());
        // The title is set after construction, so the dialog takes it here.
        if (getDialogTitle() == null) {
            builder.setTitle(getTitle());
        }
        builder.setAdapter(new IconEntryAdapter(getEntries()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clickedIndex = which;
                // Counts as a positive close; the list closes the dialog itself.
                IconPackListPref.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
        builder.setPositiveButton(null, null);
    }

    /**
     * ListPreference's own handling reads an index only its own list sets, so the value is stored
     * here.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        CharSequence[] entryValues = getEntryValues();
        if (positiveResult && clickedIndex >= 0 && entryValues != null && clickedIndex < entryValues.length) {
            String value = entryValues[clickedIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    /**
     * Rows of icon + label with a radio button marking the current value.
     */
    private class IconEntryAdapter extends BaseAdapter {
        private final CharSequence[] entries;

        IconEntryAdapter(CharSequence[] entries) {
            this.entries = entries;
        }

        @Override
        public int getCount() {
            return entries.length;
        }

        @Override
        public Object getItem(int position) {
            return entries[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                int padding = Math.round(AndroidUtils.dipToPixels(context, 16));
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(padding, padding / 2, padding, padding / 2);
                row.setMinimumHeight(Math.round(AndroidUtils.dipToPixels(context, 48)));

                TextView label = new TextView(context);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                label.setCompoundDrawablePadding(padding);
                row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

                // Only shows the state; the row takes the tap.
                RadioButton radio = new RadioButton(context);
                radio.setClickable(false);
                radio.setFocusable(false);
                row.addView(radio, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            TextView label = (TextView) row.getChildAt(0);
            RadioButton radio = (RadioButton) row.getChildAt(1);
            label.setText(entries[position]);
            Drawable icon = (entryIcons != null && position < entryIcons.length) ? entryIcons[position] : null;
            label.setCompoundDrawables(icon, null, null, null);
            radio.setChecked(position == clickedIndex);
            return row;
        }
    }
}
