package andrey.martynov.net;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Session, saved password, licence token and device id, kept in the app's private preferences.
 * Every string getter returns "" rather than null.
 */
public class SecureSessionStore {
    private static final String KEY_PROFILE_ID = "profile_id";
    private static final String KEY_PROFILE_NAME = "profile_name";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_COOKIE = "cookie";
    private static final String KEY_LAST_SYNC_AT = "last_sync_at";
    private static final String KEY_LICENSE_TOKEN = "license_token";
    private static final String KEY_DEVICE_ID = "device_id";

    private final SharedPreferences prefs;

    public SecureSessionStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("secure_session", Context.MODE_PRIVATE);
    }

    public String getProfileId() { return get(KEY_PROFILE_ID); }

    public String getProfileName() { return get(KEY_PROFILE_NAME); }

    public void setProfile(String profileId, String profileName) {
        prefs.edit().putString(KEY_PROFILE_ID, profileId).putString(KEY_PROFILE_NAME, profileName).apply();
    }

    public String getSavedPassword() { return get(KEY_PASSWORD); }

    public void setSavedPassword(String password) { prefs.edit().putString(KEY_PASSWORD, password).apply(); }

    public String getCookie() { return get(KEY_COOKIE); }

    public void setCookie(String cookie) { prefs.edit().putString(KEY_COOKIE, cookie).apply(); }

    /** Drops the server session cookie; profile and password stay. */
    public void clearServerSession() { prefs.edit().remove(KEY_COOKIE).apply(); }

    /** Epoch ms of the last successful sync, 0 = never. */
    public long getLastSyncAt() { return prefs.getLong(KEY_LAST_SYNC_AT, 0L); }

    public void setLastSyncAt(long epochMs) { prefs.edit().putLong(KEY_LAST_SYNC_AT, epochMs).apply(); }

    /** True while a licence token is stored. */
    public boolean isActivated() { return !getLicenseToken().isEmpty(); }

    public String getLicenseToken() { return get(KEY_LICENSE_TOKEN); }

    public void setLicenseToken(String token) { prefs.edit().putString(KEY_LICENSE_TOKEN, token).apply(); }

    public void clearLicense() { prefs.edit().remove(KEY_LICENSE_TOKEN).apply(); }

    /** A random id made on first use and kept from then on. */
    public synchronized String getDeviceId() {
        String id = get(KEY_DEVICE_ID);
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).commit();
        }
        return id;
    }

    private String get(String key) {
        String value = prefs.getString(key, "");
        return value == null ? "" : value;
    }
}
