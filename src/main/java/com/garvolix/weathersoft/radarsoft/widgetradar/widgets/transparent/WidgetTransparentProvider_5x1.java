/*
 * A one-row transparent widget on AlternateTransparentWidget, so its date line shows a calendar
 * date when data is missing. This class only gives its class, row count and layout.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.widgets.transparent;

import android.content.Context;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;

public class WidgetTransparentProvider_5x1 extends AlternateTransparentWidget {
    @Override
    public Class getItemClass() {
        return WidgetTransparentProvider_5x1.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * The checks run in order and the first true one picks the layout; the plain 5x1 layout is the
     * fallback.
     */
    @Override
    public int getLayoutId(Context context) {
        if (isExpandedForRow(context)) {
            return R.layout.view_widget_transparent_5x1_note8;
        } else if (isTallForRow(context)) {
            return R.layout.view_widget_transparent_5x1_s8;
        } else if (hasSpaceForRows(context)) {
            return R.layout.view_widget_transparent_5x1_hl;
        } else {
            return R.layout.view_widget_transparent_5x1;
        }
    }

}
