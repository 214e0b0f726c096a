/*
 * Robolectric tests of the leaf screens: persisted settings, the KPI period check, the help
 * screen's expandable sections, and the route navigator's external hand-off and distance readout.
 * Screens are found and clicked by the text of their views, starting from the window's decor view,
 * with the find and textStarts helpers of StandInTestBase. drainIo waits for queued background
 * work and then delivers its results, and pickDate drives the platform date dialog, so the KPI
 * test can change its period without touching the screen's fields.
 */
package andrey.martynov.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import andrey.martynov.R;
import andrey.martynov.net.StandInTestBase;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

/** Settings, KPI, help and the route navigator, each started as Android starts it. */
public class LeafScreensTest extends StandInTestBase {
    /**
     * Checks that the photo-quality and camera choices are stored, not just kept in the activity.
     */
    @Test
    public void settingsSurviveARestartOfTheScreen() {
        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Defaults on a fresh install: original quality with no recompression, and the app's own
        // camera.
        assertEquals("Сейчас: Оригинал · без повторного сжатия · Камера AM", text(first.get(), R.id.photoQualityCurrent));
        first.get().findViewById(R.id.photoQuality2560).performClick();
        first.get().findViewById(R.id.cameraSystem).performClick();
        // The first instance is destroyed fully, so the second one can only show the choices if
        // they were persisted.
        first.pause().stop().destroy();

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The radio groups are restored from the stored values and not from a saved instance
        // state, because a new activity is built here.
        assertEquals(R.id.photoQuality2560, again.<RadioGroup>findViewById(R.id.photoQualityGroup).getCheckedRadioButtonId());
        assertEquals(R.id.cameraSystem, again.<RadioGroup>findViewById(R.id.cameraGroup).getCheckedRadioButtonId());
        assertEquals("Сейчас: Длинная сторона до 2560 px · Камера телефона", text(again, R.id.photoQualityCurrent));
    }

    /**
     * Checks the KPI numbers for a period around today and the refusal when the start date comes
     * after the end date.
     */
    @Test
    public void kpiShowsTheStandInNumbersAndRefusesAReversedPeriod() throws Exception {
        offMain(this::loginAnna);
        KpiActivity kpi = Robolectric.buildActivity(KpiActivity.class).setup().get();
        View root = kpi.getWindow().getDecorView();
        // The first KPI load runs on the io executor, and it has to finish before the period is
        // changed.
        drainIo();
        LocalDate today = LocalDate.now();
        // The date buttons' text begins with their label and a line break, so "С\n" and "По\n"
        // match only those two buttons.
        pickDate(root, "С\n", today.minusDays(3));
        pickDate(root, "По\n", today.plusDays(3));
        find(root, textStarts("Обновить KPI")).performClick();
        drainIo();
        // Anna's six tasks of stubs/seed.json lie in these days; only yesterday's is done.
        assertTrue(screenText(root), screenText(root).contains("16.7% · выполнено 1 из 6"));

        // A start of today+4 is after the end of today+3, so the period is reversed.
        pickDate(root, "С\n", today.plusDays(4));
        View load = find(root, textStarts("Обновить KPI"));
        load.performClick();
        drainIo();
        // The refusal is shown on screen rather than as a request error.
        assertTrue(screenText(root).contains("Проверьте период"));
        // load() disables the button before it sends anything.
        assertTrue(load.isEnabled());
    }

    /**
     * Checks the five section titles and the collapsed block that expands when its header row is
     * tapped.
     */
    @Test
    public void helpOpensWithItsSectionsAndAHeaderTogglesItsBlock() {
        View root = Robolectric.buildActivity(HelpActivity.class).setup().get().getWindow().getDecorView();
        for (String section : new String[]{"Маршрут", "Визит", "Фотографии", "Синхронизация", "Причина непосещения"}) {
            // Exact text equality is used because the titles are short words that could also begin
            // other texts.
            assertTrue(section, find(root, view -> view instanceof TextView
                    && ((TextView) view).getText().toString().equals(section)) != null);
        }
        View description = find(root, textStarts("Если посетить магазин не удалось"));
        // Each block's description starts hidden.
        assertEquals(View.GONE, description.getVisibility());
        ((View) find(root, textStarts("▸ Не попал в магазин")).getParent()).performClick();
        assertEquals(View.VISIBLE, description.getVisibility());
    }

    /**
     * The fixed screen size gives the map view a laid-out width and height, so a touch at its
     * centre lands inside it.
     */
    @Test
    @Config(qualifiers = "w360dp-h780dp")
    public void theNavigatorListsTheStandInStopsAndATapOnTheMapShowsTheDistance() throws Exception {
        // A one-element array carries the route out of the lambda that runs on another thread.
        JSONObject[] route = new JSONObject[1];
        offMain(() -> {
            loginAnna();
            // The route is ordered from the point 55.75, 37.61; the same point reappears as the
            // start of the external route below.
            route[0] = repository.buildTodayRoute(55.75, 37.61);
        });
        RouteNavigatorActivity navigator = Robolectric.buildActivity(RouteNavigatorActivity.class,
                new Intent(app, RouteNavigatorActivity.class).putExtra("route_json", route[0].toString())).setup().get();
        View root = navigator.getWindow().getDecorView();
        // Today's open tasks, nearest first from the given point.
        assertTrue(screenText(root).contains("№1 · Пятёрочка №12\nул. Ленина, 1\nОт предыдущей точки: "));
        assertTrue(screenText(root).contains("№2 · Магнит у дома\nпр. Мира, 45\nОт предыдущей точки: "));
        // Without a fix the hand-off to a maps app starts at the route's start.
        find(root, textStarts("Открыть внешний навигатор")).performClick();
        // Item 1 of the chooser is the maps hand-off whose link carries the route in the "rtext"
        // query parameter.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // The route runs from the given start point to the first stop, with "~" between the
        // points.
        assertEquals("55.75,37.61~55.7601,37.6202", shadowOf(navigator).getNextStartedActivity().getData().getQueryParameter("rtext"));

        // The permission and the enabled GPS provider are both needed before the screen registers
        // for location updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = navigator.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Following the position makes each fix recentre the map.
        find(root, textStarts("Моё положение")).performClick();
        // About 22 m north of the second stop; the followed position becomes the map's centre.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7812);
        here.setLongitude(37.6330);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The simulated fix reaches the navigator's location listener, and the idle below lets its
        // screen update run.
        shadowOf(locations).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();

        View map = find(root, view -> view instanceof LightRouteView);
        // Since the map is centred on the followed position, its centre corresponds to the fix.
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        // A down and an up at the same point, 50 ms apart, count as a tap on the map.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        // The accuracy of ±5 m is the value passed to setAccuracy above.
        assertTrue(screenText(root), screenText(root).contains("До точки №2: 22 м по прямой · точность GPS ±5 м"));
    }

    /**
     * Waits for work already handed to the io executor, then lets its results posted to the main
     * looper run.
     */
    private void drainIo() throws Exception {
        app.io().submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the date dialog from the button whose text starts with the prefix, sets the date and
     * confirms it.
     */
    private static void pickDate(View root, String buttonPrefix, LocalDate date) {
        find(root, textStarts(buttonPrefix)).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, while LocalDate counts them from 1, so for
        // example March (3) is passed as 2.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling delivers the dialog's date callback before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(SettingsActivity activity, int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }
}
