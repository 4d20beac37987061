/*
 * Formats times as local time at a place and today's date in a zone. The time methods add the
 * place's offset to UTC milliseconds and format in UTC; the two shorter overloads delegate to the
 * three-argument one. formatDate reads the same "DATE_FORMAT" setting as AppUtils.formatDate.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.f;

import android.content.Context;

import com.utility.SharedPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times at a place: the place's offset is added to the UTC time and the result is formatted in UTC,
 * so the device's own zone is not added a second time.
 */
public class DateFormatter {

    public static String format(long utcMillis, int offsetMillis, String pattern) {
        // A new instance on every call means no SimpleDateFormat is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // 12:00 UTC with an offset of 3600000 (one hour) and "HH:mm" gives "13:00". A negative
        // offset moves the time back in the same way.
        return format.format(new Date(utcMillis + offsetMillis));
    }

    /**
     * The current time at the place.
     */
    public static String format(int offsetMillis, String pattern) {
        return format(System.currentTimeMillis(), offsetMillis, pattern);
    }

    public static String formatTimeWithFormat(Context context, long millis, int offsetMillis, String format) {
        return format(millis, offsetMillis, format);
    }

    /**
     * Today's date in the zone, in the date format chosen in the units dialog (the system's when
     * none or "SYSTEM_DATE_FORMAT").
     */
    public static String formatDate(Context context, String timeZoneId) {
        String pattern = SharedPreference.getString(context, "DATE_FORMAT", "");
        // The system form is the default locale's SHORT date style. The zone is set on whichever
        // form is chosen.
        java.text.DateFormat format = pattern.isEmpty() || pattern.equals("SYSTEM_DATE_FORMAT")
                ? java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT)
                : new SimpleDateFormat(pattern, Locale.getDefault());
        // An id that TimeZone does not recognise gives GMT.
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date());
    }
}
