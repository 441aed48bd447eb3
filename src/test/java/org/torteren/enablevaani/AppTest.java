package org.torteren.enablevaani;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.torteren.enablevaani.activity.SplashActivity;
import org.torteren.enablevaani.helper.AppSharedPreference;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Base of the app's tests: the backend stand-in on this machine, the app as Robolectric creates it
 * from the manifest, and waiting on the main looper while replies arrive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final Path DATA = Paths.get("stubs/backend/data");
    protected static BackendServer backend;
    protected static Path store;
    protected App app;
    protected AppSharedPreference prefs;

    @BeforeClass
    public static void startBackend() throws Exception {
        if (backend == null) {
            store = Files.createTempDirectory("backend-store");
            backend = new BackendServer(8765, DATA, store);
            backend.start();
        }
    }

    @Before
    public void freshApp() throws Exception {
        // Robolectric builds a new App for each test; the app's singletons still hold the last one.
        setStatic(App.class, "initialized", false);
        setStatic(AppSharedPreference.class, "appSharedPreference", null);
        // The snackbar queue would wait for the last test's snackbar to time out on its old looper.
        setStatic(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        try (InputStream in = Files.newInputStream(DATA.resolve("settings.properties"))) {
            backend.settings.clear();
            backend.settings.load(in);
        }
        app = App.getApplication();
        prefs = AppSharedPreference.getInstance(app);
        // As Android does at the app's start: the Firebase init provider from the manifest.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "org.torteren.enablevaani.firebaseinitprovider");
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, while background replies come in. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached in time");
    }

    protected void register(String name, String number) {
        prefs.putBoolean("isRegistered", true);
        prefs.putString("name", name);
        prefs.putString("number", number);
        prefs.putString("uuid", "test-key");
    }

    /** Waits for the next activity that the app starts and returns its intent. */
    protected Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity that the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the launcher activity as the launcher does. */
    protected static SplashActivity launchSplash(Intent intent) {
        return Robolectric.buildActivity(SplashActivity.class, intent.setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** Whether a shown view of the tree has this text. */
    protected static boolean shows(View view, String text) {
        return find(view, text) != null;
    }

    /** The shown text view of the tree with this text, or null. */
    protected static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
