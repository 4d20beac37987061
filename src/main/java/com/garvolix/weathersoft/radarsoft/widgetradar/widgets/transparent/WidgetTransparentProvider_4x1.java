/*
 * A one-row transparent widget on BaseTransparentWidget, which does all the data binding; this
 * class only reports its class, row count and layout.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.widgets.transparent;

import android.content.Context;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;

public class WidgetTransparentProvider_4x1 extends BaseTransparentWidget {
    @Override
    public Class getItemClass() {
        return WidgetTransparentProvider_4x1.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * The checks run in order and the first true one picks the layout; if none holds, the plain
     * 4x1 layout is used.
     */
    @Override
    public int getLayoutId(Context context) {
        if (isExpandedForRow(context)) {
            return R.layout.view_widget_transparent_4x1_note8;
        } else if (isTallForRow(context)) {
            return R.layout.view_widget_transparent_4x1_s8;
        } else if (hasSpaceForRows(context)) {
            return R.layout.view_widget_transparent_4x1_hl;
        } else {
            return R.layout.view_widget_transparent_4x1;
        }
    }
}
