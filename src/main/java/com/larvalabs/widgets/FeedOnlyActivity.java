/*
 * Shows a feed in a PhysicalScrollView from the scroll_test layout. A FeedAdapter fills a new
 * IdentityList, and then the adapter and the list are passed to the scroll view together.
 */
package com.larvalabs.widgets;

import android.app.Activity;
import android.os.Bundle;

import com.larvalabs.flow.FeedAdapter;
import com.larvalabs.flow.IdentityList;
import com.larvalabs.flow.R;

public class FeedOnlyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scroll_test);
		PhysicalScrollView scrollView = (PhysicalScrollView) findViewById(R.id.scroll_view);
		FeedAdapter feedAdapter = new FeedAdapter(FeedOnlyActivity.this, false);
		IdentityList feedIdentityList = new IdentityList();
		feedAdapter.fillIdentityList(feedIdentityList);
		scrollView.setAdapter(feedAdapter, feedIdentityList);
	}

}
