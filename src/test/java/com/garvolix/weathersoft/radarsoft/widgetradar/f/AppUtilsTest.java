/*
 * Pins AppUtils' unit conversions at known reference points, the round trip of its backend query
 * encoding, its null results for text that is not a weather answer, and the stored forms its
 * setting readers expect. The last test relies on preferences written during the app's first run
 * in the Robolectric application.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.f;

import android.content.Context;

import com.garvolix.weathersoft.radarsoft.widgetradar.database.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void unitConversionsStartFromFahrenheitMphHpaAndInches() {
        // (F − 32) × 5/9: 32 gives 0, 212 gives 100, and −40 is where the two scales meet.
        assertEquals(0, AppUtils.toCelsius(32), 1e-9);
        assertEquals(100, AppUtils.toCelsius(212), 1e-9);
        assertEquals(-40, AppUtils.toCelsius(-40), 1e-9);
        // Each wind-speed conversion is checked at 10 mph: 16.09 km/h, 4.47 m/s, 8.69 knots and
        // 14.67 ft/s.
        assertEquals(16.09, AppUtils.mphToKmh(10), 0.01);
        assertEquals(4.47, AppUtils.mphToMs(10), 0.01);
        assertEquals(8.69, AppUtils.mphToKnot(10), 0.01);
        assertEquals(14.67, AppUtils.mphToFts(10), 0.01);
        // Standard sea-level pressure: 1013.25 hPa is 760 mmHg and 29.92 inHg; one inch of
        // precipitation is 25.4 mm.
        assertEquals(760, AppUtils.toMmHg(1013.25), 0.1);
        assertEquals(29.92, AppUtils.toInHg(1013.25), 0.01);
        assertEquals(25.4, AppUtils.toMm(1), 1e-9);
    }

    @Test
    public void backendTextRoundTripsAndWhatIsNotWeatherParsesToNull() {
        // The query holds a non-ASCII character, so the round trip covers multi-byte text as well.
        String query = "version=1&type=4&request=https://x/json?address=S\u00e3o+Paulo&key=K";
        assertEquals(query, AppUtils.decodeResponse(AppUtils.encodeParams(query)));
        // Undecodable input gives null rather than an exception.
        assertNull(AppUtils.decodeResponse("not base64 !!"));
        // Both an HTML error page and null parse to null, so callers must check for null before
        // reading fields.
        assertNull(AppUtils.parseWeatherEntity("<html>502 Bad Gateway</html>"));
        assertNull(AppUtils.parseWeatherEntity(null));
    }

    @Test
    public void settingsAreReadInTheFormsTheirWritersUse() {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing stored, temperature is Celsius and time uses the 24-hour pattern.
        assertFalse(AppUtils.isFahrenheitTemperature(context));
        assertEquals("HH:mm", AppUtils.getTimeFormat(context));
        // The temperature, time and daily-notification flags are stored as strings, while the
        // lock-screen flag is a boolean; each reader expects exactly that form.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", context);
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
        assertTrue(AppUtils.isFahrenheitTemperature(context));
        assertEquals("hh:mm a", AppUtils.getTimeFormat(context));
        assertFalse(AppUtils.isDailyNotificationEnabled(context));
        assertTrue(AppUtils.isLockScreenEnabled(context));
        // the first run stored the first-settings and current-location booleans
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", context));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context));
    }
}
