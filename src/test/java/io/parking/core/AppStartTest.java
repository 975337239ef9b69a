/*
 * Checks application start-up of BaseParkingApplication against a backend started once for the
 * whole class on port 8765. The test asserts that the controller injector is set and that a
 * LogTree is planted in Timber. The await helper can wait on a Single that delivers on the main
 * thread by idling Robolectric's main looper.
 */
package io.parking.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import backend.Backend;
import component.DaggerAppComponent;
import home.MainViewModel;
import io.parking.core.data.auth.TokenRepository;
import io.reactivex.Single;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import timber.log.Timber;
import tracking.LogTree;

/** The app's start (BaseParkingApplication) and MainActivity's terms check, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Static, so one backend serves every test in the class between the class-level start and
     * stop.
     */
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start(8765);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    private static BaseParkingApplication app() {
        return (BaseParkingApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Caching makes the source run only once: the first subscribe starts it, and the later test()
     * calls only replay what it produced. The loop advances at most 500 × 10 ms, which is 5 s of
     * looper time, then blockingGet returns the value or rethrows the error.
     */
    private static <T> T await(Single<T> single) {
        // The check observes on the main thread: let the main looper run until the answer is in.
        Single<T> cached = single.cache();
        cached.subscribe((t, e) -> { });
        for (int i = 0; i < 500 && cached.test().values().isEmpty() && cached.test().errors().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
        return cached.blockingGet();
    }

    @Test
    public void startInjectsAndPlantsTheLogTree() {
        // Set during the application's creation, which Robolectric performs before the test runs.
        assertTrue(app().controllerInjector != null);
        assertTrue(Timber.forest().stream().anyMatch(tree -> tree instanceof LogTree));
    }
}
