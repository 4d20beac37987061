/*
 * Robolectric test that starts MainActivity against a running TestBackend with two saved places.
 * It drives the app until a forecast shows, prints the title, the page names and the page's
 * fields, and draws the window into target/app-start.png. It then asserts that the title names the
 * first place page. Its static helpers (saveTwoPlaces, startApp, currentPage, pages, title, text)
 * are reused by ListsTest and MainScreenTest. The backend starts before the places and the app,
 * and it is stopped in finally even when an assertion fails.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.garvolix.weathersoft.radarsoft.widgetradar.adapter.WeatherPagerAdapter;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.Preference;
import com.garvolix.weathersoft.radarsoft.widgetradar.fragments.WeatherPageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the app with two saved places and the backend stand-in, run past the
 * splash; prints what the main screen shows and writes target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {


    /**
     * Writes London and Tokyo as the saved places. Tests call this before starting the app so that
     * the pager is built from them. MainScreenTest shows the found current place listed ahead of
     * them.
     */
    static void saveTwoPlaces() {
        Preference.saveAddressList(RuntimeEnvironment.getApplication(), Arrays.asList(
                TestBackend.place("London,United Kingdom", 51.5074, -0.1278), TestBackend.place("Tokyo,Japan", 35.6762, 139.6503)));
    }

    static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString();
    }

    /**
     * The names of the pager's places, in page order (page 1 onwards).
     */
    static List<String> pages(MainActivity activity) {
        // Pager position 0 is not a place of its own: the names are read from getItem(1) to
        // getItem(getRealCount()). MainScreenTest shows that moving to 0 lands on the last real
        // page.
        WeatherPagerAdapter adapter = (WeatherPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getRealCount(); i++) {
            names.add(((WeatherPageFragment) adapter.getItem(i + 1)).address.getFormatted_address());
        }
        return names;
    }

    /**
     * The page the user sees.
     */
    static View currentPage(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The pager keeps neighbouring fragments alive too, so the user-visible hint picks the
            // shown one. A fragment whose view is not created yet is skipped.
            if (fragment instanceof WeatherPageFragment && fragment.getUserVisibleHint() && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        // Null until a page view exists, which startApp waits for.
        return null;
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Runs the app past the splash until the current page shows a forecast.
     */
    static MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the simulated main-looper clock by one second, so that posted and delayed work
        // of the start runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The temperature reads "--" until a forecast is bound, so this waits for real data on the
        // visible page.
        TestBackend.waitFor(() -> currentPage(activity) != null
                && !"--".equals(text(currentPage(activity), R.id.tv_page_temperature)));
        return activity;
    }

    @Test
    public void start() throws Exception {
        // Started first so that the app's first requests find it.
        TestBackend backend = new TestBackend().start();
        try {
            saveTwoPlaces();
            MainActivity activity = startApp();
            View page = currentPage(activity);
            System.out.println("title:   " + title(activity));
            System.out.println("pages:   " + pages(activity));
            for (int id : new int[]{R.id.tv_page_temperature, R.id.tv_page_summary, R.id.tv_page_max_min,
                    R.id.tv_page_humidity, R.id.tv_page_wind, R.id.tv_page_pressure}) {
                System.out.println("page:    " + text(page, id));
            }
            View decor = activity.getWindow().getDecorView();
            // The size comes from the laid-out decor view, which setup() produced. At
            // w360dp-h640dp and xhdpi that is 720 × 1280 px. NATIVE graphics mode makes the draw
            // produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // A relative path, resolved against the working directory. The target directory must
            // already exist, or FileOutputStream throws.
            File png = new File("target/app-start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + png.getAbsolutePath());
            // The title follows the current page, which after the start is the first place page.
            assertEquals(title(activity), pages(activity).get(0));
        } finally {
            backend.stop();
        }
    }
}
