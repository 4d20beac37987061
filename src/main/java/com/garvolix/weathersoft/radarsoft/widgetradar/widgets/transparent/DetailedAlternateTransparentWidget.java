/*
 * Adds humidity, UV index, moon phase, rain probability and wind to the alternate transparent
 * widget. It writes them into the views the parent has already filled and pushed, then pushes
 * those views again. When weather is missing, the wind, rain, humidity and UV fields show "--".
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;

public abstract class DetailedAlternateTransparentWidget extends AlternateTransparentWidget {
    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The parent builds and pushes the base views and leaves weatherEntity and remoteViews in
        // the fields read here.
        super.updateWidget(context, appWidgetManager, appWidgetId);
        if (remoteViews != null) {
            if (weatherEntity != null) {
                // Humidity is a fraction, so 0.63 shows as "63%".
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, AppUtils.getUvIndexText(context, weatherEntity.getCurrently().getUvIndex()));
                // The first daily entry's moon phase must be numeric text; Double.parseDouble
                // throws otherwise, and nothing here catches it.
                remoteViews.setImageViewResource(R.id.iv_moon_phases, AppUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
                String rainStatus = "(" + AppUtils.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType()) + ")";
                try {
                    // The space is appended before parsing, so a failed parse still reads "(type)
                    // 0%". A null probability counts as "0", "0.5" gives "(type) 50%", and the int
                    // cast drops any fraction.
                    rainStatus += " ";
                    rainStatus += ((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException ex) {
                    rainStatus += "0";
                }
                rainStatus += "%";
                remoteViews.setTextViewText(R.id.tv_rain_probability, rainStatus);
                remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));
            } else {
                remoteViews.setTextViewText(R.id.tv_wind, "--");
                remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
                remoteViews.setTextViewText(R.id.tv_humidity, "--");
                remoteViews.setTextViewText(R.id.tv_uv_index, "--");
            }
            // This second push carries the detail fields the first one lacked.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
