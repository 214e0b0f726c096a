package andrey.martynov.net;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Process-wide visit policy sent by the server (GET /api/mobile/visit-policy and "visit_policy"
 * inside task JSON), read from the keys auto_close, increase_reason, gps_permit and
 * retention_days and kept in preferences, so it survives restarts.
 *
 * <p>Until the server sends a policy: no automatic closing, no reason
 * for a facings increase, no GPS permit, and 7 retention days (the example in
 * MerchRepository.cleanupConfirmedPhotos).</p>
 */
public final class VisitPolicy {
    private static final String KEY_AUTO_CLOSE = "auto_close";
    private static final String KEY_INCREASE_REASON = "increase_reason";
    private static final String KEY_GPS_PERMIT = "gps_permit";
    private static final String KEY_RETENTION_DAYS = "retention_days";

    private static SharedPreferences prefs;
    private static boolean autoClose;
    private static boolean increaseReason;
    private static String gpsPermit = "";
    private static int retentionDays = 7;

    private VisitPolicy() {
    }

    /** Loads the stored policy. */
    public static synchronized void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("visit_policy", Context.MODE_PRIVATE);
        autoClose = prefs.getBoolean(KEY_AUTO_CLOSE, false);
        increaseReason = prefs.getBoolean(KEY_INCREASE_REASON, false);
        gpsPermit = prefs.getString(KEY_GPS_PERMIT, "");
        retentionDays = prefs.getInt(KEY_RETENTION_DAYS, 7);
    }

    /** Takes the keys present in the policy object; null is ignored, absent keys keep their value. */
    public static synchronized void update(JSONObject policy) {
        if (policy == null) return;
        autoClose = policy.optBoolean(KEY_AUTO_CLOSE, autoClose);
        increaseReason = policy.optBoolean(KEY_INCREASE_REASON, increaseReason);
        if (policy.has(KEY_GPS_PERMIT)) gpsPermit = policy.isNull(KEY_GPS_PERMIT) ? "" : policy.optString(KEY_GPS_PERMIT, "");
        retentionDays = policy.optInt(KEY_RETENTION_DAYS, retentionDays);
        if (prefs != null) {
            prefs.edit().putBoolean(KEY_AUTO_CLOSE, autoClose).putBoolean(KEY_INCREASE_REASON, increaseReason)
                    .putString(KEY_GPS_PERMIT, gpsPermit).putInt(KEY_RETENTION_DAYS, retentionDays).apply();
        }
    }

    public static synchronized boolean autoClose() { return autoClose; }

    public static synchronized boolean increaseReason() { return increaseReason; }

    public static synchronized String gpsPermit() { return gpsPermit; }

    public static synchronized int retentionDays() { return retentionDays; }
}
