// Part of the Robolectric host that stands in for the phone: starts the catalogue stand-in,
// points the app at it, and runs the main looper until a condition holds.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valletor.amharic_music.Config;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public class Host {
    public static CatalogueServer startCatalogue() throws Exception {
        CatalogueServer server = new CatalogueServer(new File("stubs/catalogue"));
        Config.DOMAIN_URL = server.url();
        return server;
    }

    public static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            // The host's clock moves with real time, so delayed posts (image batches, tips) run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
