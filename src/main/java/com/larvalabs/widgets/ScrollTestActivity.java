/*
 * Activity that shows the scroll_test layout, lets a TestAdapter fill a new IdentityList, then
 * hands both the adapter and the list to the layout's PhysicalScrollView.
 */
package com.larvalabs.widgets;

import android.app.Activity;
import android.os.Bundle;

import com.larvalabs.flow.IdentityList;
import com.larvalabs.flow.R;

public class ScrollTestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scroll_test);
        PhysicalScrollView scrollView = (PhysicalScrollView) findViewById(R.id.scroll_view);
        TestAdapter scrollerAdapter = new TestAdapter(this);
        IdentityList identities = new IdentityList();
        scrollerAdapter.fillIdentityList(identities);
        scrollView.setAdapter(scrollerAdapter, identities);
    }
}
