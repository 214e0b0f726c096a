/*
 * Starts a MerchStubServer from stubs/seed.json before each test and points the app's base URL at
 * it. After each test it stops the server and clears the static state that would leak into the
 * next test. Subclasses use the repository and database fields and run Room work through offMain.
 * The helpers drive screens: online and offline set what ConnectivityManager reports, await and
 * awaitStarted idle the main looper until background results arrive, and find and screenText walk
 * view trees.
 */
package andrey.martynov.net;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import andrey.martynov.MerchApplication;
import andrey.martynov.data.AppDatabase;
import andrey.martynov.data.ProfileEntity;

import merchstub.MerchStubServer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Starts the stand-in server of stubs/ for each test and points the app, as Android creates it
 * from the manifest, at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {
    protected MerchStubServer stub;
    protected MerchApplication app;
    protected MerchRepository repository;
    protected AppDatabase db;

    @Before
    public void startStandIn() throws Exception {
        // The URL below uses stub.port(), read after start, not the 0 passed here.
        stub = new MerchStubServer(0, Paths.get("stubs/seed.json"));
        stub.start();
        // Unlike AppDatabaseTest, this class has no @Config(application = ...), so the cast relies
        // on the application class the manifest declares.
        app = (MerchApplication) RuntimeEnvironment.getApplication();
        ServerConfig.setBaseUrl(app, "http://127.0.0.1:" + stub.port());
        repository = app.repository();
        db = app.database();
    }

    // Static fields outlive a test under Robolectric, but each test gets new files: drop the DB singleton
    // and FileProvider's roots.
    @After
    public void stopStandIn() throws Exception {
        stub.stop();
        // Reflection on AppDatabase.INSTANCE and FileProvider.sCache depends on those private
        // field names; if either is absent, getDeclaredField throws NoSuchFieldException in every
        // teardown.
        Field instance = AppDatabase.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        ((AppDatabase) instance.get(null)).close();
        instance.set(null, null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Merchandiser 7 of stubs/seed.json. */
    protected void loginAnna() throws Exception {
        // The profile is built by hand with server id 7, so no loadProfiles call is needed first.
        ProfileEntity anna = new ProfileEntity();
        anna.serverId = "7";
        anna.displayName = "Иванова Анна";
        repository.login(anna, "anna2026");
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so test bodies can call repository
     * methods directly.
     */
    protected interface Body {
        void run() throws Exception;
    }

    // Room refuses queries on the main thread, so the test bodies run on another.
    protected static void offMain(Body body) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // get blocks until the body ends. Its ExecutionException is unwrapped, so a failed
            // assertEquals surfaces as its own AssertionError (an Error) and an AuthException
            // surfaces as itself.
            executor.submit(() -> { body.run(); return null; }).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
            throw (Error) e.getCause();
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Matches any TextView subclass, buttons and edit fields included, by the start of its current
     * text.
     */
    protected static Predicate<View> textStarts(String prefix) {
        return view -> view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix);
    }

    /**
     * Searches depth-first, the view itself before its children in child order; the first match
     * wins, and null means none was found.
     */
    protected static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    /** Robolectric's default network has no internet capability; the app asks for it. */
    public static void online(Context context) {
        // The active network's capabilities are replaced with a set holding
        // NET_CAPABILITY_INTERNET, which NetworkUtils.isConnected requires.
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
    }

    public static void offline(Context context) {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 10 ms sleep, so one that is already true returns at
        // once; after 15 s, fail throws an AssertionError.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not reached in 15 s");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static Intent awaitStarted(Activity activity, Class<?> screen) throws InterruptedException {
        // A one-slot array lets the lambda record the match. Each poll drains all started intents,
        // skips those without a component, and keeps the last one naming screen.
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Every visible text under the view, one per line: an empty field shows its hint, a button is in brackets. */
    public static String screenText(View view) {
        // INVISIBLE and GONE views give an empty string and hide their whole subtree. For example,
        // a Button reading OK gives "[OK]" and an empty field with hint Search gives "Search",
        // each on its own line.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            TextView label = (TextView) view;
            CharSequence shown = label.getText().length() > 0 ? label.getText() : label.getHint();
            if (shown != null && shown.length() > 0) text.append(view instanceof Button ? "[" + shown + "]" : shown).append('\n');
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(screenText(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }
}
