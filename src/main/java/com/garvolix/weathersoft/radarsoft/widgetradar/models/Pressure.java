/*
 * Lists the pressure units and builds their labels in declaration order, so each position in the
 * returned list equals the unit's ordinal.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.models;

import android.content.Context;

import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pressure units; the order is the order of the units dialog.
 */
public enum Pressure {
    mmHg, inHg, hPa, mbar;

    /**
     * Builds one label per constant through AppUtils. For example, index 2 is the label for hPa;
     * adding or moving a constant shifts every later index.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (Pressure unit : values()) {
            list.add(AppUtils.getPressureLabel(context, unit));
        }
        return list;
    }
}
