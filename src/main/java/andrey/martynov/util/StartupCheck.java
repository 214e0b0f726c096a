package andrey.martynov.util;

import android.app.Activity;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/** Runs a startup check off the UI thread and answers on it. */
public final class StartupCheck {
    private StartupCheck() {
    }

    /**
     * The check runs on the executor; then exactly one of onResult (with its value, which may be
     * null) or onFailure (the check threw) runs on the UI thread. Neither runs once the activity
     * is finishing or destroyed.
     */
    public static <T> void run(Activity activity, Executor executor, Callable<T> check,
                               Consumer<T> onResult, Runnable onFailure) {
        executor.execute(() -> {
            T value = null;
            boolean ok;
            try {
                value = check.call();
                ok = true;
            } catch (Exception e) {
                ok = false;
            }
            T result = value;
            boolean succeeded = ok;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (succeeded) onResult.accept(result);
                else onFailure.run();
            });
        });
    }
}
