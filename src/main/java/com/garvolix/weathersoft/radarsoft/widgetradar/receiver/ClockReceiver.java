/*
 * Dispatches two kinds of broadcasts. The refresh action restarts the ongoing notification service
 * with the same intent. An intent carrying HOUR_OF_DAY first books tomorrow's alarm, then passes
 * the hour on to a notification worker.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garvolix.weathersoft.radarsoft.widgetradar.service.AlarmService;
import com.garvolix.weathersoft.radarsoft.widgetradar.service.DailyNotificationService;
import com.garvolix.weathersoft.radarsoft.widgetradar.service.OngoingNotificationService;
import com.garvolix.weathersoft.radarsoft.widgetradar.utils.NotificationScheduler;

/**
 * Takes the refresh tap of the ongoing notification and the daily notification alarm.
 */
public class ClockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked first, so an intent with the refresh action never reaches the daily branch, even
        // if it also carries HOUR_OF_DAY.
        if ("REFRESH_ONGOING_NOTIFICATION".equals(intent.getAction())) {
            OngoingNotificationService.start(context, intent);
        } else if (intent.hasExtra("HOUR_OF_DAY")) {
            // The daily alarm does not repeat by itself: the next day's is set here
            NotificationScheduler.schedule(context);
            // The default 0 is used only if the extra vanishes, since this branch runs only when
            // hasExtra is true.
            int hourOfDay = intent.getIntExtra("HOUR_OF_DAY", 0);
            // From Android O, background apps cannot freely start services, so the work goes
            // through DailyNotificationService.enqueueWork; older versions start AlarmService
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                DailyNotificationService.enqueueWork(context, new Intent().putExtra("HOUR_OF_DAY", hourOfDay));
            } else {
                context.startService(new Intent(context, AlarmService.class).putExtra("HOUR_OF_DAY", hourOfDay));
            }
        }
    }
}
