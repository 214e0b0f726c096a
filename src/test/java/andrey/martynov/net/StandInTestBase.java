package andrey.martynov.net;

import andrey.martynov.MerchApplication;
import andrey.martynov.data.AppDatabase;
import andrey.martynov.data.ProfileEntity;

import merchstub.MerchStubServer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
        stub = new MerchStubServer(0, Paths.get("stubs/seed.json"));
        stub.start();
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
        ProfileEntity anna = new ProfileEntity();
        anna.serverId = "7";
        anna.displayName = "Иванова Анна";
        repository.login(anna, "anna2026");
    }

    protected interface Body {
        void run() throws Exception;
    }

    // Room refuses queries on the main thread, so the test bodies run on another.
    protected static void offMain(Body body) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            executor.submit(() -> { body.run(); return null; }).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
            throw (Error) e.getCause();
        } finally {
            executor.shutdown();
        }
    }

    protected static Predicate<View> textStarts(String prefix) {
        return view -> view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix);
    }

    protected static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    protected static String texts(View view) {
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
