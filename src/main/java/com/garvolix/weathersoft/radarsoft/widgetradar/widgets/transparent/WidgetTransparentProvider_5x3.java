/*
 * A three-row transparent widget on DetailedAlternateTransparentWidget. After the parents have
 * filled and pushed the detailed views, it binds list adapters to the same views, triggers a list
 * refresh, and pushes the views a final time.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;

public class WidgetTransparentProvider_5x3 extends DetailedAlternateTransparentWidget {
    @Override
    public Class getItemClass() {
        return WidgetTransparentProvider_5x3.class;
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * The checks are tried in order and the first true one picks the layout; the plain 5x3 layout
     * is the fallback.
     */
    @Override
    public int getLayoutId(Context context) {
        if (isExpandedForRow(context)) {
            return R.layout.view_widget_transparent_5x3_note8;
        } else if (isTallForRow(context)) {
            return R.layout.view_widget_transparent_5x3_s8;
        } else if (hasSpaceForRows(context)){
            return R.layout.view_widget_transparent_5x3_hl;
        }else {
            return R.layout.view_widget_transparent_5x3;
        }
    }

    /**
     * The parents have already pushed twice by the time the list binding is added here.
     */
    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        super.updateWidget(context, appWidgetManager, appWidgetId);
        if (remoteViews != null) {
            // Adapters must be set before the push below, since RemoteViews changes reach the host
            // only when they are pushed.
            bindRemoteAdapters(context, remoteViews, appWidgetId);
            AppUtils.refreshWidgetList(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
