package andrey.martynov.sync;

import andrey.martynov.MerchApplication;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the repository's queue sync in the background on one thread of its own. Requests made while
 * a run is waiting collapse into it; a request made while a run is going on gives one more run
 * after it. A failed run is not retried by itself: the next request tries again.
 */
public final class SyncScheduler {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "merch-sync");
        thread.setDaemon(true);
        return thread;
    });
    private static boolean waiting;
    private static Context latest;

    private SyncScheduler() {
    }

    public static void enqueue(Context context) {
        request(context);
    }

    /**
     * Without WorkManager there is nothing to expedite: an urgent request starts as soon as the
     * worker is free, like any other.
     */
    public static void enqueueUrgent(Context context) {
        request(context);
    }

    private static synchronized void request(Context context) {
        latest = context.getApplicationContext();
        if (waiting) return;
        waiting = true;
        worker.execute(SyncScheduler::run);
    }

    private static void run() {
        Context context;
        synchronized (SyncScheduler.class) {
            waiting = false;
            context = latest;
        }
        MerchApplication app = (MerchApplication) context;
        // Before the first login there is no profile and nothing to send.
        if (app.sessionStore().getProfileId().isEmpty()) return;
        try {
            app.repository().syncPending();
            app.repository().cleanupConfirmedPhotos(app.getFilesDir());
        } catch (Exception e) {
            Log.w("SyncScheduler", "Синхронизация не выполнена: " + e.getMessage());
        }
    }
}
