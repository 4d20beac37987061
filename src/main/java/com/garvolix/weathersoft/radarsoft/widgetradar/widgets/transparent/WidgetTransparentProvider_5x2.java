/*
 * A two-row transparent widget on DetailedAlternateTransparentWidget, which fills the base fields
 * plus humidity, UV, moon, rain and wind. This class supplies only its class, row count and
 * layout.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.widgets.transparent;

import android.content.Context;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;

public class WidgetTransparentProvider_5x2 extends DetailedAlternateTransparentWidget {

    @Override
    public Class getItemClass() {
        return WidgetTransparentProvider_5x2.class;
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    /**
     * The first true check in order decides the layout, and the plain 5x2 layout is used
     * otherwise.
     */
    @Override
    public int getLayoutId(Context context) {
        if (isExpandedForRow(context)) {
            return R.layout.view_widget_transparent_5x2_note8;
        } else if (isTallForRow(context)) {
            return R.layout.view_widget_transparent_5x2_s8;
        } else if (hasSpaceForRows(context)){
            return R.layout.view_widget_transparent_5x2_hl;
        }else {
            return R.layout.view_widget_transparent_5x2;
        }
    }
}
