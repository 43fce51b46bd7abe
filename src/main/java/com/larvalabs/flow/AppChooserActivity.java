/*
 * Shows the launcher's most recently loaded app list in a grid and reports the app the user taps
 * over the EventBus, not through an activity result. launchActivity passes a title and the
 * selection type as its enum ordinal, and onCreate turns that ordinal back into the enum. The
 * click handler posts an AppSelectedEvent carrying that type and the tapped app's package name,
 * then finishes. The adapter reads the same AllAppsList by position, so grid positions and list
 * indexes match.
 */
package com.larvalabs.flow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.larvalabs.flow.event.AppSelectedEvent;
import com.larvalabs.flow.launcher.AllAppsList;
import com.larvalabs.flow.launcher.AppInfo;
import com.larvalabs.flow.model.AppShortcut;

import de.greenrobot.event.EventBus;

public class AppChooserActivity extends Activity {

    public static final String PARAM_TITLE = "title";
    public static final String PARAM_TYPE = "type";

    public static final String RESULT_APP_INDEX = "appIndex";

    public static final int REQ_CODE = 120;

    private AllAppsList appsList;
    private GridView appGridView;

    private AppChooserAdapter adapter;
    private TextView titleView;
    private AppSelectedEvent.SelectionType type;

    public static void launchActivity(Activity activity, String title, AppSelectedEvent.SelectionType type) {
        Intent appChooserIntent = new Intent(activity, AppChooserActivity.class);
        appChooserIntent.putExtra(PARAM_TITLE, title);
        appChooserIntent.putExtra(PARAM_TYPE, type.ordinal());
        activity.startActivity(appChooserIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(PARAM_TITLE);
        // A missing type extra falls back to ordinal 0, the first SelectionType. An ordinal
        // outside the enum's range would throw ArrayIndexOutOfBoundsException here.
        type = AppSelectedEvent.SelectionType.values()[getIntent().getIntExtra(PARAM_TYPE, 0)];
        setContentView(R.layout.activity_app_chooser);
        titleView = (TextView)findViewById(R.id.tv_app_chooser_title);
        appGridView = (GridView)findViewById(R.id.appgrid);
        titleView.setText(title);

        appsList = ((FlowApplication) getApplication()).getLastLoadedAppsList();

        // With no loaded app list there is nothing to choose from, so the activity closes at once
        // and the adapter and click listener are never set up.
        if (appsList == null) {
            finish();
            return;
        }

        adapter = new AppChooserAdapter();
        appGridView.setAdapter(adapter);
        appGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position indexes appsList directly, the same lookup the adapter's
                // getItem uses to draw that cell.
                AppInfo appInfo = appsList.get(position);
                EventBus.getDefault().post(new AppSelectedEvent(type, AppShortcut.getPackageNameFromAppData(appInfo)));
                finish();
            }
        });
    }

    private class AppChooserAdapter extends BaseAdapter {
        public int getCount() {
            return appsList.size();
        }

        public Object getItem(int i) {
            return appsList.get(i);
        }

        public long getItemId (int position) {
            return position;
        }

        /**
         * Recycled cells are reused as they are, and their icon and label are always overwritten,
         * so no stale app shows at a new position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View entryView;
            if (convertView == null) {
                entryView = getLayoutInflater().inflate(R.layout.listitem_appentry, parent, false);
            } else {
                entryView = convertView;
            }
            AppInfo appInfo = (AppInfo) getItem(position);
            SquareImageView imageView = ((SquareImageView)entryView.findViewById(R.id.appitem_imageview));
            imageView.setImageBitmap(appInfo.iconBitmap);
            TextView appLabel = ((TextView)entryView.findViewById(R.id.appitem_label));
            String label = appInfo.title.toString();
            appLabel.setText(label);
            return entryView;
        }
    }
}
