/*
 * Lists the precipitation units and builds their display labels in declaration order, so a
 * position in the returned list equals the unit's ordinal.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.models;

import android.content.Context;

import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Precipitation units; the order is the order of the units dialog.
 */
public enum Precipitation {
    mm, in;

    /**
     * Builds one label per constant through AppUtils. For example, index 1 of the result is the
     * label for in, so reordering the constants reorders the dialog.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (Precipitation unit : values()) {
            list.add(AppUtils.getPrecipitationLabel(context, unit));
        }
        return list;
    }
}
