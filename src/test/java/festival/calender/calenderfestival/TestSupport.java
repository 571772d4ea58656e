package festival.calender.calenderfestival;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import festival.calender.calenderfestival.network.RetrofitServiceGenerator;
import festival.calender.calenderfestival.util.DbHelper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

/**
 * What the tests share. Robolectric keeps the app's static fields across the tests of one sandbox,
 * so one MockWebServer serves them all (RetrofitServiceGenerator reads its address once), and
 * DbHelper's instance and FileProvider's cached roots, bound to an earlier test's Application and
 * folders, are dropped before each test.
 */
public final class TestSupport {

    public static final MockWebServer SERVER = new MockWebServer();

    static {
        try {
            AppLauncher.useMainThreadCallbacks();
            SERVER.start();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Each sandbox (one a graphics mode) has its own classes: reading BASE_URL here binds this
        // sandbox's RetrofitServiceGenerator to this sandbox's server.
        System.setProperty("api.base.url", SERVER.url("/").toString());
        if (!RetrofitServiceGenerator.BASE_URL.equals(SERVER.url("/").toString())) {
            throw new IllegalStateException("RetrofitServiceGenerator was loaded before TestSupport");
        }
    }

    private TestSupport() {
    }

    public static void reset() throws ReflectiveOperationException {
        Field instance = DbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper until the condition holds, as a device's would, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met in 10 s");
    }
}
