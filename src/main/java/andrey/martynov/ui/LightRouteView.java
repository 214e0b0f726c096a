/*
 * Draws a route on a plain background. Points from a JSON route object are converted once into Web
 * Mercator units from 0 to 1, and the centre plus zoom map them to pixels through scale, screenX
 * and screenY. setRoute, setLocation and focus change the data or the viewport and then
 * invalidate. fit runs from setRoute and onSizeChanged but acts only while zoom is NaN, so the
 * first viewport that is set is kept. onDraw and stopAt do nothing useful until zoom is set. Of
 * the lifecycle methods, only onCreate and onSaveInstanceState do anything: they restore and save
 * the centre and zoom.
 */
package andrey.martynov.ui;

import andrey.martynov.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A route drawing without map tiles: the start point, the stops numbered by their array position
 * and joined in order by straight lines, and the phone's position. The viewport is kept in Web
 * Mercator coordinates, so focus takes the usual map zoom levels. The whole route is fitted into
 * the view once its size is known, unless a focus, a followed position or a saved state came first.
 * A tap on a stop is reported to the listener.
 */
public class LightRouteView extends View {
    public interface OnStopSelected { void onStopSelected(int index); }

    /**
     * Density converts dp into pixels for the stroke, text, markers, fit margin and tap radius.
     */
    private final float density = getResources().getDisplayMetrics().density;
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * An entry is null when that stop has no valid coordinates. Every loop skips such entries, but
     * they still count in the index, so the drawn numbers and the listener's index follow the
     * array position.
     */
    private double[][] stops = new double[0][];
    /**
     * start is stored in Mercator units, or null when absent or invalid. location stays in degrees
     * (lat, lon) and is converted on each draw.
     */
    private double[] start;
    private double[] location;
    private OnStopSelected listener;
    /** Viewport centre as Mercator x/y in 0..1; NaN zoom means the route is not fitted yet. */
    private double centerX = 0.5, centerY = 0.5, zoom = Double.NaN;

    public LightRouteView(Context context) {
        super(context);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(3 * density);
        line.setColor(context.getColor(R.color.accent_warm));
        label.setTextAlign(Paint.Align.CENTER);
        label.setTextSize(12 * density);
        label.setFakeBoldText(true);
    }

    /**
     * route must not be null. Because fit returns once zoom is set, loading a second route keeps
     * the current viewport instead of refitting.
     */
    public void setRoute(JSONObject route, OnStopSelected l) {
        listener = l;
        start = point(route.optJSONObject("start"));
        JSONArray array = route.optJSONArray("stops");
        // A missing stops array gives zero stops, so the loop never reads the null array.
        stops = new double[array == null ? 0 : array.length()][];
        for (int i = 0; i < stops.length; i++) stops[i] = point(array.optJSONObject(i));
        fit();
        invalidate();
    }

    public void setLocation(double lat, double lon, boolean follow) {
        location = new double[]{lat, lon};
        // Following with no viewport yet uses zoom 15, otherwise the current zoom is kept. Either
        // way zoom is now set, so a later fit no longer moves the view.
        if (follow) center(lat, lon, Double.isNaN(zoom) ? 15 : zoom);
        invalidate();
    }

    public void focus(double lat, double lon, double zoom) {
        center(lat, lon, zoom);
        invalidate();
    }

    /** Restores the viewport saved by onSaveInstanceState. */
    public void onCreate(Bundle saved) {
        // onSaveInstanceState writes all three keys together, so checking the zoom key alone is
        // enough.
        if (saved != null && saved.containsKey("route_view_zoom")) {
            zoom = saved.getDouble("route_view_zoom");
            centerX = saved.getDouble("route_view_x");
            centerY = saved.getDouble("route_view_y");
        }
    }

    public void onSaveInstanceState(Bundle out) {
        // Nothing is saved before a viewport exists, so the restored view can still fit the route
        // once sized.
        if (Double.isNaN(zoom)) return;
        out.putDouble("route_view_zoom", zoom);
        out.putDouble("route_view_x", centerX);
        out.putDouble("route_view_y", centerY);
    }

    // Nothing is loaded or held open, so the remaining lifecycle calls have nothing to do.
    public void onStart() { }
    public void onResume() { }
    public void onPause() { }
    public void onStop() { }
    public void onLowMemory() { }
    public void onDestroy() { }

    private static double[] point(JSONObject json) {
        // A missing key gives null. A value that is not a number becomes NaN through optDouble and
        // is rejected by the range test below.
        if (json == null || !json.has("latitude") || !json.has("longitude")) return null;
        double lat = json.optDouble("latitude"), lon = json.optDouble("longitude");
        // NaN fails both range tests, like RouteNavigatorActivity.validPoint.
        return Math.abs(lat) <= 90 && Math.abs(lon) <= 180 ? new double[]{mercatorX(lon), mercatorY(lat)} : null;
    }

    private static double mercatorX(double lon) { return (lon + 180) / 360; }

    /**
     * Latitude is clamped to ±85 so the sine stays below 1 and the log stays finite. For example,
     * lat 0 gives sin 0, log 1 = 0, and y = 0.5. Northern latitudes give y below 0.5, so north is
     * up.
     */
    private static double mercatorY(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private void center(double lat, double lon, double zoom) {
        centerX = mercatorX(lon);
        centerY = mercatorY(lat);
        this.zoom = zoom;
    }

    /** Pixels per Mercator unit: 256 dp tiles at the current zoom. */
    private double scale() { return 256 * density * Math.pow(2, zoom); }

    /**
     * The offset from the centre is scaled and then shifted by half the width, so the centre lands
     * mid-view. For example, at zoom 0 and density 1, x = centerX + 0.1 lands 25.6 px right of the
     * middle.
     */
    private float screenX(double x) { return (float) ((x - centerX) * scale() + getWidth() / 2.0); }

    private float screenY(double y) { return (float) ((y - centerY) * scale() + getHeight() / 2.0); }

    private void fit() {
        // fit only runs before any viewport exists and once the view has a real size. Before
        // layout it returns, and onSizeChanged calls it again.
        if (!Double.isNaN(zoom) || getWidth() == 0 || getHeight() == 0) return;
        // min starts at 1 and max at 0, the ends of the Mercator range, so the first point sets
        // both bounds.
        double minX = 1, maxX = 0, minY = 1, maxY = 0;
        int count = 0;
        for (double[] p : stops) {
            if (p == null) continue;
            minX = Math.min(minX, p[0]); maxX = Math.max(maxX, p[0]);
            minY = Math.min(minY, p[1]); maxY = Math.max(maxY, p[1]);
            count++;
        }
        if (start != null) {
            minX = Math.min(minX, start[0]); maxX = Math.max(maxX, start[0]);
            minY = Math.min(minY, start[1]); maxY = Math.max(maxY, start[1]);
            count++;
        }
        // With no valid point, zoom stays NaN and only the background is drawn; a later size
        // change retries.
        if (count == 0) return;
        centerX = (minX + maxX) / 2;
        centerY = (minY + maxY) / 2;
        double margin = 32 * density;
        // Each value is the zoom factor 2^zoom at which the span fills the view minus margins. The
        // 1e-9 floor stops division by zero for a single point, which drives zoom to the cap of
        // 16. For example, 1080 px wide, density 3 and a span of 0.001 give 888 / 0.768 ≈ 1156,
        // about zoom 10.2.
        double fitX = (getWidth() - 2 * margin) / (256 * density * Math.max(maxX - minX, 1e-9));
        double fitY = (getHeight() - 2 * margin) / (256 * density * Math.max(maxY - minY, 1e-9));
        // The smaller factor fits both axes, and log base 2 turns it into a zoom level clamped to
        // 2..16.
        zoom = Math.max(2, Math.min(16, Math.log(Math.min(fitX, fitY)) / Math.log(2)));
    }

    @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        fit();
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(getContext().getColor(R.color.surface_muted));
        // Until a viewport exists, only the background is drawn.
        if (Double.isNaN(zoom)) return;
        Path path = new Path();
        boolean first = true;
        // The line begins at start when there is one, otherwise at the first valid stop, and then
        // joins the stops in array order.
        if (start != null) { path.moveTo(screenX(start[0]), screenY(start[1])); first = false; }
        for (double[] p : stops) {
            if (p == null) continue;
            if (first) path.moveTo(screenX(p[0]), screenY(p[1]));
            else path.lineTo(screenX(p[0]), screenY(p[1]));
            first = false;
        }
        canvas.drawPath(path, line);
        if (start != null) {
            marker(canvas, start, 9, getContext().getColor(R.color.status_success));
            label.setColor(getContext().getColor(R.color.text_primary));
            canvas.drawText("Старт", screenX(start[0]), screenY(start[1]) - 14 * density, label);
        }
        // One label colour serves all the stop numbers, so it is set once before the loop.
        label.setColor(getContext().getColor(R.color.text_on_accent));
        for (int i = 0; i < stops.length; i++) {
            if (stops[i] == null) continue;
            marker(canvas, stops[i], 13, getContext().getColor(R.color.accent_warm_dark));
            // Shifting the baseline by half of ascent plus descent centres the digits vertically
            // on the marker.
            canvas.drawText(String.valueOf(i + 1), screenX(stops[i][0]),
                    screenY(stops[i][1]) - (label.ascent() + label.descent()) / 2, label);
        }
        if (location != null) {
            double[] p = {mercatorX(location[1]), mercatorY(location[0])};
            // A translucent halo is drawn under the position dot.
            fill.setColor(0x331E88E5);
            canvas.drawCircle(screenX(p[0]), screenY(p[1]), 18 * density, fill);
            marker(canvas, p, 7, 0xff1e88e5);
        }
    }

    private void marker(Canvas canvas, double[] p, int radiusDp, int color) {
        fill.setColor(Color.WHITE);
        // A white disc 2 dp larger is drawn first, leaving a ring around the coloured marker.
        canvas.drawCircle(screenX(p[0]), screenY(p[1]), (radiusDp + 2) * density, fill);
        fill.setColor(color);
        canvas.drawCircle(screenX(p[0]), screenY(p[1]), radiusDp * density, fill);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP is handled. Returning true for every event, including ACTION_DOWN, is
        // what lets the view receive the UP. performClick runs on each UP, whether or not a stop
        // was hit.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int hit = stopAt(event.getX(), event.getY());
            if (hit >= 0 && listener != null) listener.onStopSelected(hit);
            performClick();
        }
        return true;
    }

    /** The nearest stop within 24 dp of the point, or -1. */
    private int stopAt(float x, float y) {
        int best = -1;
        // The search radius starts at 24 dp. Because the test uses <=, an equal distance goes to
        // the later stop.
        double bestDistance = 24 * density;
        // A NaN zoom stops the loop at once, so taps before a viewport exists return -1.
        for (int i = 0; i < stops.length && !Double.isNaN(zoom); i++) {
            if (stops[i] == null) continue;
            double distance = Math.hypot(screenX(stops[i][0]) - x, screenY(stops[i][1]) - y);
            if (distance <= bestDistance) { best = i; bestDistance = distance; }
        }
        return best;
    }
}
