/*
 * Computes the next 07:00 local time and sets a single wake-up alarm whose broadcast goes to
 * ClockReceiver. ClockReceiver calls schedule again on each delivery, chaining one alarm per day.
 * cancel removes the alarm by rebuilding a matching PendingIntent.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garvolix.weathersoft.radarsoft.widgetradar.receiver.ClockReceiver;

import java.util.Calendar;

/**
 * The daily notification's alarm: ClockReceiver gets HOUR_OF_DAY once a day within minutes 00-05
 * of that hour, the window in which the notification services post.
 */
public class NotificationScheduler {
    /**
     * The hour of the daily alarm; it is also sent as the extra that ClockReceiver reads.
     */
    private static final int HOUR_OF_DAY = 7;

    public static void schedule(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, HOUR_OF_DAY);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // For example, a call at 06:30 keeps today's 07:00, while a call at exactly 07:00 or at
        // 09:15 moves it to tomorrow. The less-or-equal check means a reschedule made from within
        // the alarm never fires again the same morning.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            // Adding to DAY_OF_MONTH rolls over month and year ends, so the 31st becomes the 1st
            // of the next month.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat, set() is inexact, so setWindow bounds delivery to the five minutes
            // after 07:00; before KitKat, set() is already exact.
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 5 * 60 * 1000L, pendingIntent(context));
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent(context));
        }
    }

    public static void cancel(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent(context));
    }

    /**
     * Built with the same component and request code 1100 every time, so the system treats the
     * PendingIntents as equal. Scheduling therefore replaces any earlier alarm, and cancel matches
     * it. FLAG_IMMUTABLE keeps other apps from altering the intent.
     */
    private static PendingIntent pendingIntent(Context context) {
        Intent intent = new Intent(context, ClockReceiver.class).putExtra("HOUR_OF_DAY", HOUR_OF_DAY);
        return PendingIntent.getBroadcast(context, 1100, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
