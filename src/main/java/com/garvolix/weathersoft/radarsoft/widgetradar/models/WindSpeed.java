/*
 * Lists the wind speed units and builds their labels in declaration order, so each position in the
 * returned list equals the unit's ordinal.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.models;

import android.content.Context;

import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Wind speed units; the order is the order of the units dialog.
 */
public enum WindSpeed {
    Mph, Kmh, Ms, Knot, Fts;

    /**
     * Builds one label per constant through AppUtils. For example, index 3 is the label for Knot;
     * adding or moving a constant shifts every later index.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (WindSpeed unit : values()) {
            list.add(AppUtils.getWindSpeedLabel(context, unit));
        }
        return list;
    }
}
