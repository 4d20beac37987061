/*
 * A two-row transparent widget on DetailedTransparentWidget, so it also gets the humidity, UV,
 * moon, rain and wind fields. This class only gives its class, row count and layout.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.widgets.transparent;

import android.content.Context;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;

public class WidgetTransparentProvider_4x2 extends DetailedTransparentWidget {
    @Override
    public Class getItemClass(){
        return WidgetTransparentProvider_4x2.class;
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    /**
     * The first true check in order picks the layout, and the plain 4x2 layout is the fallback.
     */
    @Override
    public int getLayoutId(Context context) {
        if (isExpandedForRow(context)) {
            return R.layout.view_widget_transparent_4x2_note8;
        } else if (isTallForRow(context)) {
            return R.layout.view_widget_transparent_4x2_s8;
        } else if (hasSpaceForRows(context)) {
            return R.layout.view_widget_transparent_4x2_hl;
        } else {
            return R.layout.view_widget_transparent_4x2;
        }
    }
}
