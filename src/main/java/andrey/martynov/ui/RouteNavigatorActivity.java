/*
 * Shows one day's route, handed over as JSON in an intent extra, as a header summary, a map view,
 * a scrollable list of stops and buttons to step through them or open an outside navigator.
 * Tapping a stop, the next button or a map marker goes through selectStop, which sets the shared
 * selectedStop index that the distance label and the outside hand-off both read. Location updates
 * start only after the user taps the location button and permission is held. They are re-requested
 * on resume and dropped on stop. Each accepted fix updates the straight-line distance and the map
 * position.
 */
package andrey.martynov.ui;

import andrey.martynov.R;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteNavigatorActivity extends AppCompatActivity {

    /**
     * Intent extra key holding the whole route object, which must contain a non-empty "stops"
     * array or the screen closes at once.
     */
    public static final String EXTRA_ROUTE_JSON = "route_json";

    private static final String STREET_STYLE =
            "{\"version\":8,\"sources\":{\"osm\":{\"type\":\"raster\",\"tiles\":"
                    + "[\"https://tile.openstreetmap.org/{z}/{x}/{y}.png\"],"
                    + "\"tileSize\":256,\"maxzoom\":19,"
                    + "\"attribution\":\"© OpenStreetMap contributors\"}},"
                    + "\"layers\":[{\"id\":\"streets\",\"type\":\"raster\",\"source\":\"osm\"}]}";

    private LightRouteView mapView;
    private TextView selectedLabel;
    private TextView gpsLabel;
    private JSONObject route;
    private JSONArray stops;
    private int selectedStop;
    /**
     * True only after the location button is tapped, and cleared again when a stop is focused with
     * map movement; it gates startLocation and is passed to the map with each fix.
     */
    private boolean followLocation;
    /**
     * Last fix that passed the age check; updateDistance and openExternal read it, and both fall
     * back when it is still null.
     */
    private Location latestLocation;
    private LocationManager locationManager;
    private static boolean httpConfigured;

    /**
     * Called on the thread that registered it in startLocation, so the callbacks may touch the
     * labels directly.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override public void onLocationChanged(Location location) { updateLocation(location); }
        @Override public void onProviderDisabled(String provider) {
            gpsLabel.setText("GPS отключён. Включите геолокацию телефона.");
        }
        @Override public void onProviderEnabled(String provider) { }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A missing or malformed extra throws here and is caught below; a missing "stops" key
            // gives null rather than an exception.
            route = new JSONObject(getIntent().getStringExtra(EXTRA_ROUTE_JSON));
            stops = route.optJSONArray("stops");
        } catch (Exception error) {
            Toast.makeText(this, "Маршрут повреждён. Рассчитайте его повторно.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (stops == null || stops.length() == 0) {
            Toast.makeText(this, "В маршруте нет магазинов", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setFitsSystemWindows(true);
        content.setBackgroundColor(getColor(R.color.app_background));

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(12), dp(8), dp(16), dp(8));
        MaterialButton back = new MaterialButton(this);
        back.setText("←");
        back.setContentDescription("Назад");
        back.setOnClickListener(view -> finish());
        top.addView(back, new LinearLayout.LayoutParams(dp(54), dp(48)));
        top.addView(text("Маршрут на сегодня", 22, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        content.addView(top);

        // Values missing from the route show as zero, for example "5 точек · 0.0 км · примерно 0
        // мин".
        TextView summary = text(String.format(Locale.getDefault(),
                "%d точек · %.1f км · примерно %d мин",
                stops.length(), route.optDouble("distance_km", 0), route.optInt("duration_minutes", 0)), 14, false);
        summary.setTextColor(getColor(R.color.text_secondary));
        summary.setPadding(dp(18), 0, dp(18), dp(10));
        content.addView(summary);

        LinearLayout navigation = new LinearLayout(this);
        navigation.setPadding(dp(12), 0, dp(12), dp(4));
        MaterialButton locationButton = new MaterialButton(this);
        locationButton.setText("Моё положение");
        // Marks the intent to follow before asking, so a later grant in onRequestPermissionsResult
        // finds followLocation set and starts updates.
        locationButton.setOnClickListener(view -> {
            followLocation = true;
            // Both coarse and fine are requested, but only fine counts as granted here and in the
            // result handler.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 71);
            } else {
                startLocation();
            }
        });
        navigation.addView(locationButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        MaterialButton next = new MaterialButton(this);
        next.setText("Следующий →");
        // Clamped to the last index, so at the final stop the button reselects it and refocuses
        // the map.
        next.setOnClickListener(view -> selectStop(Math.min(selectedStop + 1, stops.length() - 1), true));
        navigation.addView(next, new LinearLayout.LayoutParams(0, dp(48), 1));
        content.addView(navigation);

        mapView = new LightRouteView(this);
        // The view receives the saved state and, further down, every lifecycle call the activity
        // gets.
        mapView.onCreate(savedInstanceState);
        content.addView(mapView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        TextView osmNotice = text("© OpenStreetMap contributors", 11, false);
        osmNotice.setPadding(dp(14), dp(2), dp(14), 0);
        osmNotice.setOnClickListener(view -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        android.net.Uri.parse("https://www.openstreetmap.org/copyright")));
            } catch (ActivityNotFoundException ignored) { }
        });
        content.addView(osmNotice);

        gpsLabel = text("Геолокация работает только пока эта карта открыта", 12, false);
        gpsLabel.setPadding(dp(18), dp(4), dp(18), 0);
        content.addView(gpsLabel);

        selectedLabel = text("", 14, true);
        selectedLabel.setPadding(dp(18), dp(12), dp(18), dp(6));
        content.addView(selectedLabel);

        ScrollView scroll = new ScrollView(this);
        LinearLayout stopList = new LinearLayout(this);
        stopList.setOrientation(LinearLayout.VERTICAL);
        stopList.setPadding(dp(12), 0, dp(12), dp(8));
        for (int index = 0; index < stops.length(); index++) {
            JSONObject stop = stops.optJSONObject(index);
            // A non-object entry gets no row, but the row indices still match the stop indices.
            if (stop == null) continue;
            TextView stopButton = text(stopLabel(index, stop) + legLabel(stop), 14, index == 0);
            stopButton.setTextColor(getColor(R.color.text_primary));
            stopButton.setBackgroundColor(getColor(R.color.surface_warm));
            stopButton.setPadding(dp(14), dp(10), dp(14), dp(10));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dp(6);
            stopList.addView(stopButton, params);
            // Effectively final copy of the loop index so the click lambda can capture it.
            int selected = index;
            stopButton.setOnClickListener(view -> selectStop(selected, true));
        }
        scroll.addView(stopList);
        content.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(126)));

        LinearLayout actions = new LinearLayout(this);
        actions.setPadding(dp(12), 0, dp(12), dp(12));
        MaterialButton external = new MaterialButton(this);
        external.setText("Открыть внешний навигатор");
        external.setAllCaps(false);
        external.setOnClickListener(view -> chooseExternalNavigator());
        actions.addView(external, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
        content.addView(actions);

        TextView legal = text("Карта маршрута · ведение по дорогам — во внешнем навигаторе", 11, false);
        legal.setTextColor(getColor(R.color.text_secondary));
        legal.setGravity(Gravity.CENTER);
        legal.setPadding(dp(12), 0, dp(12), dp(10));
        content.addView(legal);
        setContentView(content);
        // The first stop is labelled without moving the map; the route is handed to the map only
        // after the layout is set.
        selectStop(0, false);
        // Marker taps select a stop with moveMap false, so the map is not refocused and location
        // following is kept.
        mapView.setRoute(route, index -> selectStop(index, false));
    }

    /**
     * Safe to call repeatedly from the button, the permission result and onResume: existing
     * updates are removed before registering again.
     */
    private void startLocation() {
        if (!followLocation
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationManager.removeUpdates(locationListener);
        boolean available = false;
        // Each enabled provider is registered, so GPS and network fixes can both arrive through
        // the one listener, at most every 5 s or every 5 m.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                available = true;
                locationManager.requestLocationUpdates(provider, 5000L, 5f, locationListener);
            }
        }
        gpsLabel.setText(available
                ? "Определяем ваше положение…"
                : "Включите геолокацию телефона");
    }

    /**
     * Fixes dated by the elapsed-realtime clock are compared against it, so wall-clock changes do
     * not affect the age check.
     */
    private void updateLocation(Location location) {
        // Ignore fixes older than 30 seconds.
        if (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()
                > 30_000_000_000L) {
            return;
        }
        latestLocation = location;
        updateDistance();
        if (mapView != null) {
            // The follow flag tells the map whether to track this fix; it is false after the user
            // focused a stop.
            mapView.setLocation(location.getLatitude(), location.getLongitude(),
                    followLocation);
        }
    }

    /**
     * Uses the straight-line distance from the last fix to the selected stop, in metres. For
     * example, selectedStop 2 prints "До точки №3". Nothing is shown until both a fix and valid
     * coordinates exist.
     */
    private void updateDistance() {
        JSONObject stop = stops.optJSONObject(selectedStop);
        if (latestLocation == null || !validPoint(stop)) {
            return;
        }
        float[] result = new float[1];
        Location.distanceBetween(latestLocation.getLatitude(), latestLocation.getLongitude(),
                stop.optDouble("latitude"), stop.optDouble("longitude"), result);
        gpsLabel.setText(String.format(Locale.getDefault(),
                "До точки №%d: %.0f м по прямой · точность GPS ±%.0f м",
                selectedStop + 1, result[0], latestLocation.getAccuracy()));
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                    int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 71 is the request code passed in the location button handler; other results are ignored.
        if (requestCode != 71) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            startLocation();
        } else {
            gpsLabel.setText("Для положения на карте разрешите точную геолокацию. "
                    + "Маршрут доступен без неё.");
        }
    }

    /**
     * Every stop selection comes through here, so the selected label and the distance always refer
     * to the same index.
     */
    private void selectStop(int index, boolean moveMap) {
        // Clamps out-of-range input: with 5 stops, 7 becomes 4 and -1 becomes 0.
        selectedStop = Math.max(0, Math.min(index, stops.length() - 1));
        JSONObject stop = stops.optJSONObject(selectedStop);
        if (stop == null) return;
        selectedLabel.setText(stopLabel(selectedStop, stop));
        updateDistance();
        // Focusing a stop turns off location following, so later fixes no longer pull the map back
        // to the user.
        if (moveMap && validPoint(stop)) {
            followLocation = false;
            mapView.focus(stop.optDouble("latitude"), stop.optDouble("longitude"), 15);
        }
    }

    private String stopLabel(int index, JSONObject stop) {
        return "№" + (index + 1) + " · " + stop.optString("store_name", "Магазин")
                + "\n" + stop.optString("address", "Адрес не указан");
    }

    /**
     * Returns an empty string when the leg distance is missing or not positive, so such rows show
     * only name and address.
     */
    private String legLabel(JSONObject stop) {
        if (stop.optDouble("leg_distance_km", 0) <= 0) return "";
        return String.format(Locale.getDefault(), "\nОт предыдущей точки: %.1f км · %d мин",
                stop.optDouble("leg_distance_km", 0), stop.optInt("leg_duration_minutes", 0));
    }

    /**
     * A non-numeric coordinate reads as NaN, which fails both range checks, so the stop counts as
     * invalid.
     */
    private boolean validPoint(JSONObject stop) {
        return stop != null && stop.has("latitude") && stop.has("longitude")
                && Math.abs(stop.optDouble("latitude")) <= 90
                && Math.abs(stop.optDouble("longitude")) <= 180;
    }

    private void chooseExternalNavigator() {
        JSONObject stop = stops.optJSONObject(selectedStop);
        // A stop without valid coordinates gives no destination to hand on.
        if (!validPoint(stop)) return;
        new AlertDialog.Builder(this)
                .setTitle("Как добраться")
                .setItems(new String[]{"На автомобиле", "Пешком", "Общественным транспортом"}, (dialog, which) -> {
                    openExternal(stop, which == 1 ? "pd" : which == 2 ? "mt" : "auto");
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Tries three outlets in turn: a web route link with start and destination, then a geo: URI
     * for the stop alone, then the clipboard.
     */
    private void openExternal(JSONObject stop, String mode) {
        JSONObject start = route.optJSONObject("start");
        // The fix, else the route's start, reads like "55.75,37.61~55.76,37.62"; without either the
        // start is empty, giving "~lat,lon".
        String from = latestLocation != null
                ? latestLocation.getLatitude() + "," + latestLocation.getLongitude()
                : validPoint(start) ? start.optDouble("latitude") + "," + start.optDouble("longitude") : "";
        String to = stop.optDouble("latitude") + "," + stop.optDouble("longitude");
        String points = from + "~" + to;
        // The encoded points also escape the comma and tilde separators.
        Intent browser = new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("https://yandex.ru/maps/?rtext="
                + android.net.Uri.encode(points) + "&rtt=" + mode));
        try {
            startActivity(browser);
        } catch (ActivityNotFoundException error) {
            // The geo: fallback carries only the destination, labelled with the store name and
            // address.
            double latitude = stop.optDouble("latitude");
            double longitude = stop.optDouble("longitude");
            String label = stop.optString("store_name", "Магазин") + ", "
                    + stop.optString("address", "");
            Intent geo = new Intent(Intent.ACTION_VIEW,
                    android.net.Uri.parse("geo:" + latitude + "," + longitude
                            + "?q=" + android.net.Uri.encode(latitude + "," + longitude
                            + " (" + label + ")")));
            try {
                startActivity(geo);
            } catch (ActivityNotFoundException missingMapApp) {
                // Last resort when no app accepts either intent: the label and coordinates are
                // copied for manual pasting.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("Адрес магазина",
                        label + "\n" + latitude + ", " + longitude));
                Toast.makeText(this, "Навигатор не найден. Адрес скопирован.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private TextView text(String value, int size, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        // The integer is taken as scaled pixels, so text size follows the system font scale.
        view.setTextSize(size);
        view.setTextColor(getColor(R.color.text_primary));
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    /**
     * Converts density-independent pixels to whole pixels, for example dp(12) at density 2.75
     * gives 33.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * mapView stays null when onCreate finished early on a bad route, hence the checks in every
     * lifecycle method.
     */
    @Override protected void onStart() { super.onStart(); if (mapView != null) mapView.onStart(); }
    @Override protected void onResume() {
        super.onResume();
        // Restarts the updates removed in onStop, but only if followLocation is still set.
        if (mapView != null) { mapView.onResume(); startLocation(); }
    }
    @Override protected void onPause() { if (mapView != null) mapView.onPause(); super.onPause(); }
    /**
     * Location updates stop whenever the screen is hidden, matching the notice that location works
     * only while the map is open.
     */
    @Override protected void onStop() { if (locationManager != null) locationManager.removeUpdates(locationListener); if (mapView != null) mapView.onStop(); super.onStop(); }
    @Override protected void onDestroy() { if (mapView != null) mapView.onDestroy(); super.onDestroy(); }
    @Override public void onLowMemory() { super.onLowMemory(); if (mapView != null) mapView.onLowMemory(); }
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) mapView.onSaveInstanceState(outState);
    }
}
