package testsupport;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.State;
import com.obmetra.config.AppFlags;
import com.obmetra.config.UserPrefs;
import com.obmetra.config.VehiclePrefs;
import com.obmetra.tool.ImManager;
import com.obmetra.tool.LocationHelper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the backend replacement up, and a wait that runs the main looper. */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {
    /**
     * Keeps the backend replacement out of the sandboxes (one server and one state for every test), and Apache
     * HttpClient too, so that android-all's partial org.apache.http does not stand in for it.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("backend.").doNotAcquirePackage("org.apache.http.").build();
        }
    }

    /**
     * Each test starts from the seeded backend and a fresh app, as a new process would: the app's static caches
     * and singletons, which hold the Application of an earlier test, are dropped.
     */
    @Before
    public void startBackend() throws ReflectiveOperationException {
        BackendServer.start();
        State.reset();
        AppFlags.appMode = 1;
        UserPrefs.userPrefs = null;
        UserPrefs.userEditor = null;
        VehiclePrefs.vehiclePrefs = null;
        VehiclePrefs.vehicleEditor = null;
        ImManager.unreadCount = 0;
        for (Field field : new Field[]{ImManager.class.getDeclaredField("instance"),
                LocationHelper.class.getDeclaredField("instance"), LocationHelper.class.getDeclaredField("client"),
                LocationHelper.class.getDeclaredField("appContext")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds (HTTP tasks answer from their own threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in 15 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
