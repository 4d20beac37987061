/*
 * SimpleDateFormat patterns in the order the dialog offers them. For example, "EEE, dd MMM yyyy"
 * prints a short day name, the day number, a short month name and the year.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.utils;

/**
 * The date formats offered in the units dialog, besides the system's.
 */
public class DateFormats {
    public static final String[] PATTERNS = {
            "dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd", "dd-MM-yyyy", "MM-dd-yyyy", "yyyy-MM-dd",
            "dd.MM.yyyy", "EEE, dd MMM yyyy", "EEE, MMM dd yyyy"};
}
