package com.garvolix.weathersoft.radarsoft.widgetradar.widgets.items;

import android.content.Intent;
import android.widget.RemoteViewsService;

// staging skeleton: issue 8 fills it
public class WidgetHourlyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return null;
    }
}
