/*
 * Wraps an ApiServer for Robolectric tests: start binds it to a free local port and points
 * AppConfig.apiHost at it, so app requests made afterwards reach it, and stop shuts it down.
 * waitFor pumps the main looper until an asynchronous answer has been handled, place builds
 * Address fixtures, and clearJobQueues empties JobIntentService's static queues between tests.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar;

import android.os.Looper;
import android.support.v4.app.JobIntentService;

import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Geometry;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Location;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The backend stand-in on a free 127.0.0.1 port, with AppConfig.apiHost pointed at it.
 */
public class TestBackend {

    /**
     * The asset path is relative, so it resolves against the working directory the tests run from.
     */
    public final ApiServer server = new ApiServer("Paris", "France", "FR", 48.8566, 2.3522,
            new File("src/main/assets/Famous_Cities"));

    public TestBackend start() throws Exception {
        // Port 0 lets the system pick a free port; start returns the port it bound, which becomes
        // the host URL.
        AppConfig.apiHost = "http://127.0.0.1:" + server.start(0);
        return this;
    }

    public void stop() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds (Volley answers on the main thread).
     */
    public static void waitFor(BooleanSupplier condition) {
        // Ten-second deadline from the first check.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs whatever the main looper has queued, such as a response callback; the short
            // sleep gives the server thread time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it; the loop keeps going until
                // the condition or the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // Checks once more after the loop, so a condition met at the last moment still passes and
        // a timeout fails the test with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        // Only the name and coordinates are set; every other Address field keeps its default.
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /**
     * JobIntentService keeps its job queues, with the JobScheduler of the first test's application,
     * in a static map: drop those of earlier tests.
     */
    public static void clearJobQueues() throws Exception {
        // The field is private and static, so it is made accessible and read with a null instance.
        Field queues = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        queues.setAccessible(true);
        ((Map<?, ?>) queues.get(null)).clear();
    }
}
