/*
 * Stand-in for the Android host: runs the app as a device would, here under Robolectric. It
 * starts the backend stand-in once and points the app at it (system property zainet.helperurl),
 * connects the binding of ZainetDownloaderService (Robolectric creates no bound service by
 * itself), launches MainActivity past its splash and lets the main looper and the app's
 * background tasks run.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TabHost;

import com.dallerix.zainet.AppCustomization;
import com.dallerix.zainet.MainActivity;
import com.dallerix.zainet.ZainetDownloaderService;
import com.dallerix.zainet.ZainetUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

public final class AppHost {

    private static BackendStandIn s_backend;
    private static final List<ZainetDownloaderService> s_services = new ArrayList<>();

    private AppHost() {
    }

    /** The backend stand-in, started on first use; the app's URLs point at it from then on. */
    public static synchronized BackendStandIn backend() {
        if (s_backend == null) {
            try {
                s_backend = BackendStandIn.start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("zainet.helperurl", s_backend.url());
        }
        return s_backend;
    }

    /** Starts MainActivity as the launcher does and waits until its tabs are shown. */
    public static MainActivity start() {
        backend();
        finishBackgroundWork();
        resetAppSingletons();
        Application app = RuntimeEnvironment.getApplication();
        // A device has an ANDROID_ID; Robolectric leaves it unset.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        Intent intent = new Intent(app, ZainetDownloaderService.class);
        ZainetDownloaderService service = Robolectric.buildService(ZainetDownloaderService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ZainetDownloaderService.class), service.onBind(intent));
        s_services.add(service);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(MainActivity.SPLASH_DURATION);
        return activity;
    }

    /**
     * The TabHost of the main tab controller. Robolectric's TabHost keeps the tabs' contents out
     * of the window, so they are reached through it.
     */
    public static TabHost tabHost(MainActivity activity) {
        return (TabHost) activity.getRootViewController().getView().getChildAt(0);
    }

    /** The titles of the tabs, in order. */
    public static List<String> tabTitles(MainActivity activity) {
        TabHost tabHost = tabHost(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; shadowOf(tabHost).getSpecByTag(String.valueOf(i)) != null; i++) {
            titles.add(shadowOf(shadowOf(tabHost).getSpecByTag(String.valueOf(i))).getIndicatorLabel());
        }
        return titles;
    }

    /** Lets the main looper run for the given time of the app's clock. */
    public static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper, with the app's background threads going on for real, until the
     * condition holds; false when it does not within the time given.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The background tasks queued from now on wait until the latch returned is counted down. */
    public static CountDownLatch holdBackgroundTasks() {
        CountDownLatch gate = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // let the queue go on
            }
        });
        return gate;
    }

    /**
     * A new process starts with nothing of the last run still going: the last run's download
     * worker and the background tasks queued before now finish first.
     */
    private static void finishBackgroundWork() {
        try {
            Field worker = ZainetDownloaderService.class.getDeclaredField("m_worker");
            worker.setAccessible(true);
            for (ZainetDownloaderService service : s_services) {
                if (worker.get(service) != null) ((Thread) worker.get(service)).join(30000);
            }
            s_services.clear();
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await(30, TimeUnit.SECONDS);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A device starts each run in a new process; the app's singletons live in static fields, so
     * the host makes them anew, on this run's application, before each start in the same JVM.
     */
    private static void resetAppSingletons() {
        setStatic("com.dallerix.zainet.ZainetManager", "mInstance", null);
        setStatic("com.dallerix.zainet.DataDb", "mInstance", null);
        // Loaded first, so that the instance its class makes listens to the user replaced below.
        setStatic("com.dallerix.zainet.BaseAppCustomization", "m_instance", null);
        setStatic("com.dallerix.zainet.ZainetUser", "mInstance", new ZainetUser(RuntimeEnvironment.getApplication()));
        setStatic("com.dallerix.zainet.BaseAppCustomization", "m_instance", new AppCustomization());
        // The FileProvider keeps the folders of the first run it served.
        ((Map<?, ?>) getStatic("androidx.core.content.FileProvider", "sCache")).clear();
    }

    private static Object getStatic(String className, String field) {
        try {
            return staticField(className, field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(String className, String field, Object value) {
        try {
            staticField(className, field).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field staticField(String className, String field) throws ReflectiveOperationException {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        return f;
    }
}
