/*
 * Creates every hosted widget's view as a HomerWidgetHostView instead of the platform's default
 * host view.
 */
package com.larvalabs.widgets;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

/**
 * The launcher's widget host; its views are HomerWidgetHostViews.
 */
public class HomerAppWidgetHost extends AppWidgetHost {

    public HomerAppWidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        // The widget id and provider info are not passed on.
        return new HomerWidgetHostView(context);
    }
}
