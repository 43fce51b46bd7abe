/*
 * Preference dialog that collects a name and URL for a new RSS feed and stores it through
 * DatabaseManager when confirmed. It then repopulates the update and removal feed-list preferences
 * so both include the new feed. onBindDialogView must run before onDialogClosed, because it finds
 * the edit texts and the update-list preference that the close handler reads.
 */
package com.larvalabs.flow;

import android.content.Context;
import android.preference.DialogPreference;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.larvalabs.flow.model.RSSFeed;

public class AddDialogRSS extends DialogPreference {

    private EditText nameEditText;
    private EditText URLEditText;

    Button add;

    MultiSelectListPreference feedsUpdating;

    AppSettings appSettings;

    public AddDialogRSS(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.pref_rss);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        appSettings = new AppSettings(context);
        setDialogIcon(null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // On cancel nothing is saved and neither list is touched.
        if (positiveResult) {
            String newName = nameEditText.getText().toString();
            String newUrl = URLEditText.getText().toString();
            RSSFeed newFeed = new RSSFeed (newName, newUrl);
            DatabaseManager.getInstance().addRSSFeed(newFeed);

            //Refresh list
            feedsUpdating.setEntries(DatabaseManager.getInstance().getRSSFeedsTitleArray());
            // Entries and entry values are matched by index, so the title and URL arrays must list
            // feeds in the same order.
            feedsUpdating.setEntryValues(DatabaseManager.getInstance().getRSSFeedsURLArray());
            feedsUpdating.setDefaultValue(DatabaseManager.getInstance().getRSSFeedsDefaultArray());
            // The stored selection wins over the default, so it is set too: the new feed shows enabled.
            feedsUpdating.setValues(DatabaseManager.getInstance().getRSSFeedsDefaultArray());
            // Unlike feedsUpdating, the removal list is looked up only at close time. Only its
            // entries and values are refreshed, so its stored selection is left as it was.
            MultiSelectListPreference feedsRemoving = (MultiSelectListPreference) findPreferenceInHierarchy("prefkey_removerss");
            feedsRemoving.setEntries(DatabaseManager.getInstance().getRSSFeedsTitleArray());
            feedsRemoving.setEntryValues(DatabaseManager.getInstance().getRSSFeedsURLArray());
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        feedsUpdating = (MultiSelectListPreference) findPreferenceInHierarchy("prefkey_rss");

        nameEditText = (EditText)view.findViewById(R.id.new_feed_name);
        URLEditText = (EditText)view.findViewById(R.id.new_feed_url);
    }
}
