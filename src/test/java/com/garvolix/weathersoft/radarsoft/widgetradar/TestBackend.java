package com.garvolix.weathersoft.radarsoft.widgetradar;

import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import backend.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The backend stand-in on a free 127.0.0.1 port, with AppConfig.apiHost pointed at it.
 */
public class TestBackend {

    public final ApiServer server = new ApiServer("Paris", "France", "FR", 48.8566, 2.3522,
            new File("src/main/assets/Famous_Cities"));

    public TestBackend start() throws Exception {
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
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
