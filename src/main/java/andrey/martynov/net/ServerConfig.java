package andrey.martynov.net;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Address of the merchandising server, kept in the app's private preferences. The default points
 * at this machine; the login screen's connection settings change it.
 */
public final class ServerConfig {
    private static final String PREFS = "server_config";
    private static final String KEY_BASE_URL = "base_url";
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080";

    private ServerConfig() {
    }

    /** scheme://host[:port] without a trailing slash, e.g. "http://127.0.0.1:8080". */
    public static String getBaseUrl(Context context) {
        String url = prefs(context).getString(KEY_BASE_URL, "");
        return url == null || url.isEmpty() ? DEFAULT_BASE_URL : url;
    }

    /** An empty or null value restores the default address. */
    public static void setBaseUrl(Context context, String baseUrl) {
        String url = baseUrl == null ? "" : baseUrl.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        prefs(context).edit().putString(KEY_BASE_URL, url).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
