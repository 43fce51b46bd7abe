/*
 * An AppWidgetHostView subclass whose constructors and onMeasure only pass through to the base
 * class, with an empty init hook run by both constructors.
 */
package com.larvalabs.widgets;

import android.appwidget.AppWidgetHostView;
import android.content.Context;

public class HomerWidgetHostView extends AppWidgetHostView {

    public HomerWidgetHostView(Context context) {
        super(context);
        init(context);
    }

    public HomerWidgetHostView(Context context, int animationIn, int animationOut) {
        super(context, animationIn, animationOut);
        init(context);
    }

    private void init(Context context) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
