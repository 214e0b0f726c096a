/*
 * Robolectric tests of the route screen, TaskListActivity, run against the seeded server that
 * StandInTestBase provides. Setup goes online and logs in away from the main thread. Each test
 * then calls start(), which builds the activity and waits until the today list holds its two rows,
 * and afterwards drives taps, dialogs and spinners. The tests check the shown texts, the intents
 * the screen starts, and the task status as the server holds it through status(). The helpers
 * text() and find() read labels and search a dialog's view tree.
 */
package andrey.martynov.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import andrey.martynov.R;
import andrey.martynov.net.StandInTestBase;
import andrey.martynov.sync.SyncScheduler;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/** The route screen of merchandiser 7 (stubs/seed.json), logged in through the repository. */
public class TaskListActivityTest extends StandInTestBase {
    /**
     * Set by start() and null before it runs, so a test that queues work through the repository
     * before start() must not touch these fields first.
     */
    private Activity screen;
    private RecyclerView rows;

    @Before
    public void openRoute() throws Exception {
        // The app is put online before the login so that the login request and the screen's later
        // loads can reach the server.
        online(app);
        offMain(this::loginAnna);
    }

    private void start() throws InterruptedException {
        // setup() takes the activity through create, start and resume, but the route loads in the
        // background, so counts are only asserted after an await.
        screen = Robolectric.buildActivity(TaskListActivity.class).setup().get();
        rows = screen.findViewById(R.id.taskRecycler);
        // Today: 1001 and 1002; tomorrow 1003; day 3: 1004; yesterday 1005 (done); 1006 three days ago, still open.
        await(() -> rows.getAdapter().getItemCount() == 2);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theTabsSplitTheRouteByDateWithTheirCounts() throws Exception {
        start();
        assertEquals("Сегодня · 2", text(R.id.todayTasksButton));
        assertEquals("Просрочено · 1", text(R.id.overdueTasksButton));
        assertEquals("Неделя · 2", text(R.id.weekTasksButton));
        // The overdue tab is counted right after the click with no await, so this test expects the
        // tab switch to refilter the loaded list at once.
        screen.findViewById(R.id.overdueTasksButton).performClick();
        assertEquals(1, rows.getAdapter().getItemCount());
        screen.findViewById(R.id.weekTasksButton).performClick();
        Spinner days = screen.findViewById(R.id.weekDaySpinner);
        assertEquals(View.VISIBLE, days.getVisibility());
        // The week spinner is fixed at nine entries, and position 4 is an entry whose day holds
        // one task.
        assertEquals(9, days.getCount());
        days.setSelection(4);
        // Picking a day rewrites the week tab's label and list asynchronously, hence the await
        // before the count.
        await(() -> text(R.id.weekTasksButton).equals("Неделя · 1"));
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void aRowOpensThatTasksVisit() throws Exception {
        start();
        // A RecyclerView creates no view holders until it is measured and laid out, so without
        // these two calls findViewHolderForAdapterPosition(0) gives null; 1080x1920 is just a
        // screen-sized exact size.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent visit = awaitStarted(screen, TaskDetailActivity.class);
        assertEquals(1001, visit.getLongExtra("task_id", 0));
        // The detail screen is built from the very intent the row started, so it reads task_id
        // 1001 from it and loads its title asynchronously.
        Activity detail = Robolectric.buildActivity(TaskDetailActivity.class, visit).setup().get();
        TextView title = detail.findViewById(R.id.detailTitle);
        await(() -> title.getText().toString().equals("Пятёрочка №12"));
        assertEquals("ул. Ленина, 1", ((TextView) detail.findViewById(R.id.detailAddress)).getText().toString());
    }

    @Test
    public void aMissedReasonUnderFiveCharactersIsRefusedAndAValidOneReachesTheStandInAsMissed() throws Exception {
        start();
        // 1006 is a past NEW task planned after the cutoff, so its reason is asked for at once.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(screenText(dialog.getWindow().getDecorView()).contains("Обязательная причина непосещения"));
        EditText reason = find(dialog.getWindow().getDecorView(), EditText.class);
        // "abc" has 3 characters, under the 5 the screen requires.
        reason.setText("abc");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Напишите причину минимум из 5 символов", String.valueOf(reason.getError()));
        // The dialog is still showing after a positive click, so the screen keeps it open and sets
        // the error instead of letting the button dismiss it.
        assertTrue(dialog.isShowing());

        reason.setText("Магазин закрыт на ремонт");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !dialog.isShowing());
        await(() -> status(1006).equals("MISSED"));
    }

    @Test
    public void syncNowSendsTheQueueReloadsTheRouteAndReportsBoth() throws Exception {
        start();
        // The background syncs the screen and the network callback ask for have all run once the
        // scheduler's single worker has run a task queued after them.
        Field worker = SyncScheduler.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(null)).submit(() -> { }).get();
        // Queued only after the earlier syncs have drained, this is the single pending operation,
        // which is why the report says 1; the reload then brings back all six seeded tasks.
        offMain(() -> repository.queueMissed(1002, "Магазин закрыт на учёт"));
        // Every text the status view takes is recorded, because the sync may show several messages
        // in a row and the wanted one could already be replaced when the await polls.
        List<String> shown = new ArrayList<>();
        ((TextView) screen.findViewById(R.id.syncStatus)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        screen.findViewById(R.id.syncButton).performClick();
        await(() -> shown.contains("Отправлено операций: 1. Обновлено заданий: 6."));
        assertEquals("MISSED", status(1002));
    }

    @Test
    public void theDaySummaryCountsAVisitFinishedToday() throws Exception {
        // The start and finish of 1001 are queued before the screen opens, so its summary already
        // counts one visit finished out of the two planned today, which is 1/2 = 50%.
        offMain(() -> { repository.queueStart(1001); repository.queueFinish(1001); });
        start();
        screen.findViewById(R.id.daySummaryButton).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Итоги маршрута за сегодня"));
        String summary = screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The summary is passed as the assertion message so that a failure prints the whole dialog
        // text.
        assertTrue(summary, summary.contains("1 из 2 по плану\nВыполнено 50% маршрута\n1\nЗавершено всего\n1\nОсталось сегодня"));
        assertTrue(summary, summary.contains("Посещённые точки\n• Пятёрочка №12"));
    }

    @Test
    public void routePlanningStartsTheNavigatorWithTheStandInsStops() throws Exception {
        // Both the permission and a last known fix are set before start(), so the planner has a
        // current position when the button is tapped; this point is close to the shop of 1001.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7600);
        here.setLongitude(37.6200);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        start();
        screen.findViewById(R.id.routePlanButton).performClick();
        Intent navigator = awaitStarted(screen, RouteNavigatorActivity.class);
        // The route reaches the navigator as a JSON string extra, and its stops hold today's two
        // tasks in the order 1001, then 1002.
        JSONArray stops = new JSONObject(navigator.getStringExtra("route_json")).getJSONArray("stops");
        assertEquals(2, stops.length());
        assertEquals(1001, stops.getJSONObject(0).getLong("task_id"));
        assertEquals(1002, stops.getJSONObject(1).getLong("task_id"));
    }

    /**
     * Checked exceptions are wrapped in AssertionError so that the lambdas passed to await can
     * call this method.
     */
    private String status(long taskId) {
        try {
            return stub.storedTask(taskId).getString("status");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first, pre-order search that returns the root itself if it matches, otherwise the
     * first match among its descendants, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
