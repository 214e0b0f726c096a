/*
 * Builds the app's shared services once per process and hands them out through getters. onCreate
 * initializes VisitPolicy, the database, the session store and the HTTP client (which uses the
 * session store), then a repository that combines these with a new JSON parser. The getters return
 * null until onCreate has run, except entryIo. Each time a default network becomes available, an
 * urgent sync is queued.
 */
package andrey.martynov;

import andrey.martynov.data.AppDatabase;
import andrey.martynov.net.MerchRepository;
import andrey.martynov.net.MobileJsonParser;
import andrey.martynov.net.PwaHttpClient;
import andrey.martynov.net.SecureSessionStore;
import andrey.martynov.net.VisitPolicy;
import andrey.martynov.sync.SyncScheduler;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MerchApplication extends Application {
    private AppDatabase database;
    private SecureSessionStore sessionStore;
    private MerchRepository repository;
    private PwaHttpClient httpClient;
    private ExecutorService ioExecutor;
    /**
     * Created when the object is constructed, with two threads, so it exists before onCreate,
     * unlike ioExecutor.
     */
    private final ExecutorService entryExecutor = Executors.newFixedThreadPool(2);

    @Override
    public void onCreate() {
        super.onCreate();
        VisitPolicy.init(this);
        database = AppDatabase.get(this);
        sessionStore = new SecureSessionStore(this);
        // Must come after sessionStore, which the client is given.
        httpClient = new PwaHttpClient(this, sessionStore);
        MobileJsonParser parser = new MobileJsonParser();
        repository = new MerchRepository(database, sessionStore, httpClient, parser);
        ioExecutor = Executors.newSingleThreadExecutor();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager, no callback is registered and reconnects trigger no sync.
        if (cm != null) {
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    SyncScheduler.enqueueUrgent(MerchApplication.this);
                }
            });
        }
    }

    public AppDatabase database() {
        return database;
    }

    public SecureSessionStore sessionStore() {
        return sessionStore;
    }

    public MerchRepository repository() {
        return repository;
    }

    public PwaHttpClient httpClient() {
        return httpClient;
    }

    /**
     * Single thread, so tasks submitted here run one at a time in submission order.
     */
    public ExecutorService io() {
        return ioExecutor;
    }

    public ExecutorService entryIo() {
        return entryExecutor;
    }
}
