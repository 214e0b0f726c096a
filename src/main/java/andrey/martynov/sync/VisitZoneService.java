/*
 * Keeps a foreground service running while one open visit is watched, takes a location fix every
 * 30 seconds and asks the repository whether that point lies outside the store zone. A main-thread
 * tick hands a policy and task check to a single-thread executor. If the visit still qualifies, it
 * posts captureOnce, which requests one fix and passes the point back to the executor for
 * processPoint. The busy flag covers this whole chain, so only one capture runs at a time. When
 * the server answer says the visit should close, an automatic finish is queued and synced, a
 * notification is shown, and the service stops itself.
 */
package andrey.martynov.sync;

import andrey.martynov.MerchApplication;
import andrey.martynov.R;
import andrey.martynov.data.TaskEntity;
import andrey.martynov.net.MerchRepository;
import andrey.martynov.net.VisitPolicy;
import andrey.martynov.ui.TaskDetailActivity;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class VisitZoneService extends Service {
    private static final String CHANNEL = "visit_zone";
    private static final String EVENTS = "visit_zone_events";
    private static final int RUNNING_NOTIFICATION = 7810;
    private static final int EVENT_NOTIFICATION = 7811;

    /**
     * Ticks, captureOnce, location callbacks, timeouts and stopSelf calls all run on the main
     * looper, so listener is only touched from that thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Database, policy and network work runs here one task at a time, off the main thread;
     * onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private LocationManager manager;
    private LocationListener listener;
    private MerchApplication app;
    /**
     * Volatile because the executor thread reads it while onStartCommand can switch it on the main
     * thread.
     */
    private volatile long taskId;
    /**
     * Holds the previous answer's outside flag, so the warning is shown only when the state
     * changes from inside to outside; each start resets it.
     */
    private boolean wasOutside;
    private volatile boolean stopped;
    /**
     * While set, a tick skips its round but still reschedules itself, so a slow fix or network
     * call never overlaps the next one.
     */
    private volatile boolean busy;
    /**
     * Id of the task the live instance watches, or 0 when none, so the static helpers can skip a
     * duplicate start and stop only the matching visit.
     */
    private static volatile long runningTask;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Returning here without reposting is what ends the 30-second loop after onDestroy.
            if (stopped) return;
            if (!busy) {
                busy = true;
                io.execute(() -> {
                    // busy stays set while a location capture is pending; captureOnce clears it
                    boolean capture = false;
                    try {
                        app.repository().refreshVisitPolicy();
                        TaskEntity task = app.database().taskDao().get(taskId);
                        // The service stops itself if auto-close is off, the task is missing or
                        // not IN_PROGRESS, or it belongs to a profile other than the session's.
                        if (!VisitPolicy.autoClose() || task == null || !"IN_PROGRESS".equals(task.status)
                                || !task.profileId.equals(app.sessionStore().getProfileId())) {
                            handler.post(() -> stopSelf());
                            return;
                        }
                        capture = true;
                        handler.post(() -> captureOnce());
                    } catch (Exception ignored) {
                        // A failed refresh or read skips only this round; finally clears busy and
                        // the loop continues.
                        return;
                    } finally {
                        if (!capture) busy = false;
                    }
                });
            }
            // Reposted on every round, busy or not, so checks resume once the pending capture
            // finishes.
            handler.postDelayed(this, 30_000L);
        }
    };

    public static void startForVisibleVisit(Context context, long taskId) {
        // If the service is already running for another task, the new intent reaches
        // onStartCommand on the same instance, which switches tasks.
        if (!VisitPolicy.autoClose() || runningTask == taskId) return;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        Intent intent = new Intent(context, VisitZoneService.class).putExtra("task_id", taskId);
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (RuntimeException ignored) {
            // Starting a foreground service can throw, for example when the app may not start one
            // from the background; the user is told instead of the app crashing.
            Toast.makeText(context, "Не удалось запустить контроль зоны. Откройте визит и проверьте разрешение точной геолокации.", Toast.LENGTH_LONG).show();
        }
    }

    public static void stopForVisit(Context context, long taskId) {
        // Closing some other visit leaves monitoring of the watched one running.
        if (runningTask == taskId) context.stopService(new Intent(context, VisitZoneService.class));
    }

    @Override public void onCreate() {
        super.onCreate();
        app = (MerchApplication) getApplication();
        manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifications.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Контроль открытого визита", NotificationManager.IMPORTANCE_LOW));
        notifications.createNotificationChannel(new NotificationChannel(
                EVENTS, "Выход из зоны магазина", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * Event notifications alert each time and dismiss on tap; the running one is ongoing and
     * alerts once. Using the task id as the request code gives each task its own PendingIntent,
     * and FLAG_UPDATE_CURRENT refreshes its extras.
     */
    private Notification notification(String text, boolean important) {
        Intent open = new Intent(this, TaskDetailActivity.class).putExtra("task_id", taskId);
        PendingIntent pending = PendingIntent.getActivity(this, (int) taskId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, important ? EVENTS : CHANNEL)
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle(important ? "Открытый визит" : "Контроль зоны магазина")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pending)
                .setOngoing(!important)
                .setOnlyAlertOnce(!important)
                .setAutoCancel(important)
                .build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with no intent or a non-positive id cannot name a visit, so the service ends.
        if (intent == null || intent.getLongExtra("task_id", 0) <= 0) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Drops any pending request from a previous task before switching, and the busy mark it held
        // (its timeout no longer matches); its listener would also ignore the new task id.
        if (listener != null) busy = false;
        stopLocation();
        wasOutside = false;
        taskId = intent.getLongExtra("task_id", 0);
        runningTask = taskId;
        stopped = false;
        try {
            // If the service cannot enter the foreground, it stops rather than run without a
            // notification.
            startForeground(RUNNING_NOTIFICATION, notification("Визит открыт. GPS проверяется раз в 30 секунд, пока включён контроль зоны.", false));
        } catch (RuntimeException failure) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Removing first means a second start for a new task does not leave two tick loops
        // running.
        handler.removeCallbacks(tick);
        handler.post(tick);
        return START_NOT_STICKY;
    }

    private void stopLocation() {
        if (manager != null && listener != null) {
            try { manager.removeUpdates(listener); } catch (SecurityException ignored) { }
        }
        listener = null;
    }

    /**
     * Runs on the main thread; every path that does not hand the point to processPoint clears
     * busy, except a missing permission, which stops the service.
     */
    private void captureOnce() {
        if (stopped || !VisitPolicy.autoClose()) {
            busy = false;
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(
                    EVENT_NOTIFICATION, notification("Для контроля зоны включите точное местоположение в разрешениях Android.", true));
            stopSelf();
            return;
        }
        // Clears any listener left from a fix that never arrived before a new request is
        // registered.
        stopLocation();
        try {
            // GPS is preferred; the network provider is used only when GPS is switched off.
            String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                    : LocationManager.NETWORK_PROVIDER;
            // Copied at request time so a fix that arrives after a task switch is ignored rather
            // than charged to the new visit.
            long measuredTaskId = taskId;
            LocationListener oneShot = new LocationListener() {
                @Override public void onLocationChanged(@NonNull Location point) {
                    if (measuredTaskId != taskId) return;
                    stopLocation();
                    // A point without accuracy is dropped, and the next tick tries again.
                    if (stopped || !point.hasAccuracy()) { busy = false; return; }
                    io.execute(() -> processPoint(point, measuredTaskId));
                }
                @Override public void onProviderDisabled(@NonNull String provider) { stopLocation(); busy = false; }
                @Override public void onProviderEnabled(@NonNull String provider) { }
                @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
            };
            listener = oneShot;
            manager.requestSingleUpdate(provider, oneShot, Looper.getMainLooper());
            // After 12 seconds with no fix, the same listener is still registered, so it is
            // removed and busy cleared. If a fix came or a newer request replaced it, listener
            // differs and nothing happens.
            handler.postDelayed(() -> {
                if (listener == oneShot) {
                    stopLocation();
                    busy = false;
                }
            }, 12_000L);
        } catch (Exception locationFailure) {
            stopLocation();
            busy = false;
        }
    }

    /**
     * Runs on the executor and always clears busy in finally, ending the capture chain however it
     * exits.
     */
    private void processPoint(Location point, long measuredTaskId) {
        try {
            if (stopped || measuredTaskId != taskId || !VisitPolicy.autoClose()) return;
            TaskEntity task = app.database().taskDao().get(measuredTaskId);
            if (task == null || !"IN_PROGRESS".equals(task.status)) {
                handler.post(() -> stopSelf());
                return;
            }
            JSONObject result = app.repository().checkVisitLocation(measuredTaskId, point);
            // The network call can take long enough for onStartCommand to switch tasks, so the id
            // is checked again before acting.
            if (measuredTaskId != taskId) return;
            if (result.optBoolean("should_close") && !stopped) {
                String token = result.optString("exit_token");
                // get() blocks until the finish is queued on the app's executor, so syncFinishNow
                // always sees it.
                app.io().submit(() -> {
                    app.repository().queueAutomaticFinish(measuredTaskId, token);
                }).get();
                boolean synced;
                try {
                    synced = app.repository().syncFinishNow(measuredTaskId);
                } catch (MerchRepository.AutoCloseCancelledException cancelled) {
                    // A cancelled auto-close returns with no notification and leaves the service
                    // running for later ticks.
                    return;
                } catch (Exception failure) {
                    // Any other sync failure leaves the finish queued and requests an urgent
                    // background sync; the user is told it awaits the server.
                    SyncScheduler.enqueueUrgent(VisitZoneService.this);
                    synced = false;
                }
                String text = synced
                        ? "Вы покинули зону магазина. Визит автоматически завершён. При ошибке GPS нажмите уведомление и откройте визит повторно."
                        : "После выхода из зоны визит сохранён на телефоне. Завершение ожидает подтверждения сервера.";
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(
                        EVENT_NOTIFICATION, notification(text, true));
                handler.post(() -> stopSelf());
            } else if (result.optBoolean("outside") && !wasOutside) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(
                        EVENT_NOTIFICATION, notification("Вы покинули зону магазина, а визит ещё открыт. После подтверждения GPS он завершится автоматически.", true));
            }
            // Updated after the notification checks, so the next point compares with this one.
            wasOutside = result.optBoolean("outside");
        } catch (Exception ignored) {
        } finally {
            busy = false;
        }
    }

    @Nullable @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // Set first so executor work and callbacks already under way return early instead of
        // acting on a dying service.
        stopped = true;
        runningTask = 0;
        handler.removeCallbacksAndMessages(null);
        stopLocation();
        io.shutdownNow();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
