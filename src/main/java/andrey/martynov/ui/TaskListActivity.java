/*
 * Shows the current profile's tasks in three views (today, overdue, and one chosen day from a
 * nine-day window) and runs the screen's side actions. An observed database query calls showTasks,
 * which refills allTasks. The tab filters, the mandatory missed-reason scan and the day summary
 * all read that one shared list. Background work runs on app.io() or a CompletableFuture and
 * returns through runOnUiThread. Route planning is a chain: permission check, location capture
 * with a 15-second fallback timer, a repository call on the io executor, then the route JSON is
 * handed to the navigator screen.
 */
package andrey.martynov.ui;

import andrey.martynov.MerchApplication;
import andrey.martynov.R;
import andrey.martynov.data.TaskEntity;
import andrey.martynov.sync.SyncScheduler;
import andrey.martynov.util.DayRouteSummary;
import andrey.martynov.util.NetworkUtils;
import andrey.martynov.util.TaskDateFilter;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskListActivity extends AppCompatActivity {
    private MerchApplication app;
    private TaskAdapter adapter;
    private TextView syncStatus;
    private TextView emptyText;
    private Button syncButton;
    private Button todayButton;
    private Button overdueButton;
    private Button weekButton;
    private Button routePlanButton;
    private android.widget.Spinner weekDaySpinner;
    /**
     * Unfiltered snapshot from the last observer callback. The same list instance is cleared and
     * refilled each time, and every tab, the mandatory-reason scan and the day summary derive from
     * it.
     */
    private final List<TaskEntity> allTasks = new ArrayList<>();
    /**
     * Index-aligned with the spinner labels: index 0 is yesterday, index 1 today, and index 8
     * seven days ahead.
     */
    private final List<LocalDate> planDays = new ArrayList<>();
    /**
     * Day shown on the week tab. It starts as today, which matches the spinner's initial selection
     * at position 1.
     */
    private LocalDate selectedPlanDate = LocalDate.now();

    private static final int TAB_TODAY = 0;
    private static final int TAB_OVERDUE = 1;
    private static final int TAB_WEEK = 2;
    private static final int REQUEST_ROUTE_LOCATION = 205;
    /**
     * Tasks planned before this cutoff never trigger the mandatory reason dialog, even if they are
     * still NEW and in the past.
     */
    private static final LocalDate MISSED_REASON_REQUIRED_SINCE = LocalDate.of(2026, 10, 18);
    /**
     * Main-looper handler that only ever holds the location timeout, so stopRouteLocation can
     * clear all of its callbacks at once.
     */
    private final Handler routeHandler = new Handler(Looper.getMainLooper());
    private LocationManager routeLocationManager;
    /**
     * Non-null only while a single location update is pending. The timeout reads it as the flag
     * that the update has not arrived yet.
     */
    private LocationListener routeLocationListener;
    private int selectedTab = TAB_TODAY;
    /**
     * Prevents stacking mandatory dialogs when the observer fires repeatedly. It is set when a
     * mandatory dialog opens and cleared in that dialog's dismiss listener.
     */
    private boolean mandatoryReasonDialogVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list);
        app = (MerchApplication) getApplication();

        // Notification permission is requested at runtime only from API 33. Its result is not
        // acted on, because onRequestPermissionsResult returns early for every code except the
        // route one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 204);
        }

        syncStatus = findViewById(R.id.syncStatus);
        emptyText = findViewById(R.id.emptyText);
        syncButton = findViewById(R.id.syncButton);
        todayButton = findViewById(R.id.todayTasksButton);
        overdueButton = findViewById(R.id.overdueTasksButton);
        weekButton = findViewById(R.id.weekTasksButton);
        routePlanButton = findViewById(R.id.routePlanButton);
        weekDaySpinner = findViewById(R.id.weekDaySpinner);
        findViewById(R.id.settingsButton).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.kpiButton).setOnClickListener(v -> startActivity(new Intent(this, KpiActivity.class)));
        findViewById(R.id.helpButton).setOnClickListener(v -> startActivity(new Intent(this, HelpActivity.class)));

        // Fills planDays and the spinner before any task list arrives from the observer.
        setupPlanDaySelector();

        RecyclerView recyclerView = findViewById(R.id.taskRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The first callback opens the detail screen for a row. The second opens the optional,
        // cancellable missed-reason dialog for that row.
        adapter = new TaskAdapter(this::openTask, task -> showMissedReasonDialog(task, false));
        recyclerView.setAdapter(adapter);

        syncButton.setOnClickListener(v -> syncNow());
        routePlanButton.setOnClickListener(v -> startRoutePlanning());
        findViewById(R.id.daySummaryButton).setOnClickListener(v -> showDaySummary());

        MaterialButtonToggleGroup toggle = findViewById(R.id.taskDateToggle);
        // A toggle switch reports both the unchecked and the checked button. Only the checked
        // event is handled, so the filter runs once per change.
        toggle.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (!isChecked) return;
            // Any id other than the overdue or week button, including the today button, maps to
            // TAB_TODAY.
            selectedTab = checkedId == R.id.overdueTasksButton ? TAB_OVERDUE : checkedId == R.id.weekTasksButton ? TAB_WEEK : TAB_TODAY;
            applyTaskFilter();
        });

        BottomNavigationView bottomNav = findViewById(R.id.bottomNavigation);
        // Marks this screen's item before the listener is attached, so setting it does not launch
        // anything.
        bottomNav.setSelectedItemId(R.id.nav_routes);
        bottomNav.setOnItemSelectedListener(item -> {
            if (item.getItemId() == R.id.nav_chat) {
                startActivity(new Intent(this, ChatActivity.class));
                return true;
            }
            if (item.getItemId() == R.id.nav_summary) {
                startActivity(new Intent(this, SummaryReportActivity.class));
                return true;
            }
            if (item.getItemId() == R.id.nav_problems) {
                startActivity(new Intent(this, ProblemStoresActivity.class));
                return true;
            }
            // Returning true for the routes item keeps it highlighted. Any other unknown id
            // returns false and leaves the selection unchanged.
            return item.getItemId() == R.id.nav_routes;
        });

        // Observed with this activity as lifecycle owner, so showTasks runs on the main thread on
        // the first load and whenever the profile's task rows change.
        app.database().taskDao().observeForProfile(app.sessionStore().getProfileId()).observe(this, this::showTasks);
        refreshSyncLabel();

        SyncScheduler.enqueue(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the pending-operation count on every return to this screen, since other screens
        // may have queued operations meanwhile.
        refreshSyncLabel();
    }

    private void showTasks(List<TaskEntity> tasks) {
        allTasks.clear();
        // A null list from the observer is treated as empty.
        if (tasks != null) allTasks.addAll(tasks);
        applyTaskFilter();
        refreshSyncLabel();
        // Runs after the filter so that the scan and the visible list use the same snapshot.
        showNextMandatoryReason();
    }

    /**
     * Computes all three lists every time so each tab label carries its count, but passes only the
     * selected list to the adapter. Example: 3 tasks today, 2 overdue and 4 on the spinner's day
     * give labels with 3, 2 and 4, and the checked tab's list is shown.
     */
    private void applyTaskFilter() {
        LocalDate today = LocalDate.now();
        List<TaskEntity> todayTasks = TaskDateFilter.today(allTasks, today);
        List<TaskEntity> overdueTasks = TaskDateFilter.overdue(allTasks);
        // The week tab shows exactly one day, the one chosen in the spinner, not a whole week.
        List<TaskEntity> weekTasks = tasksForDate(selectedPlanDate);

        todayButton.setText(getString(R.string.task_tab_count, getString(R.string.tasks_today), todayTasks.size()));
        overdueButton.setText(getString(R.string.task_tab_count, getString(R.string.tasks_overdue), overdueTasks.size()));
        weekButton.setText(getString(R.string.task_tab_count, getString(R.string.tasks_week), weekTasks.size()));

        List<TaskEntity> visible = selectedTab == TAB_OVERDUE ? overdueTasks : selectedTab == TAB_WEEK ? weekTasks : todayTasks;
        // The route button appears only on the today tab and the day spinner only on the week tab.
        // applyTaskFilter is the single place that switches their visibility.
        routePlanButton.setVisibility(selectedTab == TAB_TODAY ? View.VISIBLE : View.GONE);
        weekDaySpinner.setVisibility(selectedTab == TAB_WEEK ? View.VISIBLE : View.GONE);
        adapter.submit(visible);
        emptyText.setText(selectedTab == TAB_OVERDUE ? R.string.empty_overdue_tasks : selectedTab == TAB_WEEK ? R.string.empty_week_tasks : R.string.empty_today_tasks);
        // The empty message shows only when the selected list has no tasks. Its text was already
        // chosen per tab on the line above.
        emptyText.setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds nine entries, from offset -1 (yesterday) to offset 7, and stores each date at the
     * same index as its label so a spinner position maps straight to a date. The window is fixed
     * to the day this runs and does not roll over while the activity lives.
     */
    private void setupPlanDaySelector() {
        planDays.clear();
        LocalDate start = LocalDate.now();
        List<String> labels = new ArrayList<>();
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd.MM · EEEE", new Locale("ru"));
        for (int offset = -1; offset <= 7; offset++) {
            LocalDate date = start.plusDays(offset);
            planDays.add(date);
            String prefix = offset == -1 ? "Вчера · " : offset == 0 ? "Сегодня · " : "";
            labels.add(prefix + date.format(fmt));
        }
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        weekDaySpinner.setAdapter(spinnerAdapter);
        // Position 1 is today, matching the initial selectedPlanDate. The false argument
        // suppresses the selection animation.
        weekDaySpinner.setSelection(1, false);
        weekDaySpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // The bounds check keeps the position inside planDays. The list is redrawn only
                // while the week tab is showing; otherwise the date is just remembered for later.
                if (position >= 0 && position < planDays.size()) {
                    selectedPlanDate = planDays.get(position);
                    if (selectedTab == TAB_WEEK) applyTaskFilter();
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
    }

    /**
     * Matches on the parsed plannedDate only. A task whose date parses to null never appears on
     * any day.
     */
    private List<TaskEntity> tasksForDate(LocalDate date) {
        List<TaskEntity> result = new ArrayList<>();
        for (TaskEntity task : allTasks) {
            LocalDate planned = TaskDateFilter.parseDate(task.plannedDate);
            if (planned != null && planned.equals(date)) result.add(task);
        }
        return result;
    }

    private void openTask(TaskEntity task) {
        Intent intent = new Intent(this, TaskDetailActivity.class);
        // The task is identified to the detail screen by its serverId under the task_id key.
        intent.putExtra("task_id", task.serverId);
        startActivity(intent);
    }

    /**
     * Opens at most one mandatory dialog. It scans allTasks in order and stops at the first task
     * that is NEW, planned before today but not before the cutoff, and has a null or blank missed
     * reason. Example: if today is the 10th, a NEW task planned for the 9th with a blank reason
     * qualifies, but one planned for the 10th does not, because isBefore(today) is false.
     */
    private void showNextMandatoryReason() {
        // While a mandatory dialog is open, repeated observer callbacks do nothing here.
        if (mandatoryReasonDialogVisible) return;
        LocalDate today = LocalDate.now();
        for (TaskEntity task : allTasks) {
            LocalDate planned = TaskDateFilter.parseDate(task.plannedDate);
            boolean requiredReason = planned != null
                    && !planned.isBefore(MISSED_REASON_REQUIRED_SINCE)
                    && planned.isBefore(today)
                    && "NEW".equals(task.status)
                    && (task.missedVisitReason == null || task.missedVisitReason.trim().isEmpty());
            if (requiredReason) {
                showMissedReasonDialog(task, true);
                return;
            }
        }
    }

    /**
     * mandatory decides whether the dialog can be escaped. A mandatory one has no cancel button,
     * ignores back and outside taps, and closes only after a reason is saved.
     */
    private void showMissedReasonDialog(TaskEntity task, boolean mandatory) {
        if (mandatory && mandatoryReasonDialogVisible) return;
        // Set to false for the optional dialog, so a dialog opened from a row does not block later
        // mandatory dialogs.
        mandatoryReasonDialogVisible = mandatory;
        android.widget.EditText input = new android.widget.EditText(this);
        input.setHint("Напишите конкретную причину");
        input.setMinLines(3);
        input.setMaxLines(7);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        android.widget.LinearLayout content = new android.widget.LinearLayout(this);
        content.setOrientation(android.widget.LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(8), dp(22), 0);
        content.addView(summaryText(task.storeName + "\n" + task.address, 14, true));
        if (mandatory) {
            TextView warning = summaryText("Этот магазин был в прошлом плане. Укажите причину, чтобы продолжить работу с маршрутом.", 12, false);
            warning.setTextColor(getColor(R.color.text_secondary));
            warning.setPadding(0, dp(8), 0, dp(8));
            content.addView(warning);
        }
        content.addView(input);

        // The positive button gets a null listener here; the real handler is attached in the show
        // listener. A builder listener would dismiss the dialog on every press, even when
        // validation fails.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setTitle(mandatory ? "Обязательная причина непосещения" : "Не попал в магазин")
                .setView(content)
                .setPositiveButton("Сохранить", null);
        if (!mandatory) dialogBuilder.setNegativeButton("Отмена", null);
        AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(!mandatory);
        dialog.setCanceledOnTouchOutside(!mandatory);
        // When a mandatory dialog closes, the flag is cleared and the scan runs again 250 ms
        // later. Posting through the content view keeps it on the main thread and works through
        // qualifying tasks one at a time.
        dialog.setOnDismissListener(d -> {
            if (mandatory) {
                mandatoryReasonDialogVisible = false;
                content.postDelayed(this::showNextMandatoryReason, 250);
            }
        });
        dialog.setOnShowListener(d -> {
            android.widget.Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(v -> {
                String reason = input.getText().toString().trim();
                // The text is trimmed before its length is checked. Example: "  ok " trims to 2
                // characters, shows an error, and keeps the dialog open.
                if (reason.length() < 5) {
                    input.setError("Напишите причину минимум из 5 символов");
                    return;
                }
                // Disabled while saving so repeated taps cannot queue the reason twice. It is
                // re-enabled only on failure, because success dismisses the dialog.
                positiveButton.setEnabled(false);
                app.io().execute(() -> {
                    try {
                        // The reason is queued through the repository and a sync is scheduled;
                        // sending happens later, not inside this call.
                        app.repository().queueMissed(task.serverId, reason);
                        SyncScheduler.enqueue(this);
                        runOnUiThread(() -> {
                            Toast.makeText(this, "Причина сохранена и будет отправлена автоматически", Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                        });
                    } catch (Exception e) {
                        runOnUiThread(() -> {
                            positiveButton.setEnabled(true);
                            // Any failure keeps the dialog open and shows the exception text on
                            // the input field.
                            input.setError(safeMessage(e));
                        });
                    }
                });
            });
        });
        dialog.show();
    }

    /**
     * Without a network it only updates the label and leaves the button enabled. Online, it sends
     * queued operations first and reloads tasks after, and reports both counts. The button stays
     * disabled until either the success or the error branch reaches the UI thread.
     */
    private void syncNow() {
        if (!NetworkUtils.isConnected(this)) {
            syncStatus.setText("Сети нет. Данные сохранены на телефоне и отправятся автоматически.");
            return;
        }
        syncButton.setEnabled(false);
        syncStatus.setText("Отправляю изменения и обновляю маршрут на семь дней…");
        // With no executor argument, runAsync uses the common ForkJoin pool rather than app.io().
        CompletableFuture.runAsync(() -> {
            try {
                int sent = app.repository().syncPending();
                // Scheduled between the two calls, so a reload failure still leaves a sync queued.
                SyncScheduler.enqueue(this);
                int loaded = app.repository().refreshTasks();
                runOnUiThread(() -> {
                    syncButton.setEnabled(true);
                    syncStatus.setText("Отправлено операций: " + sent + ". Обновлено заданий: " + loaded + ".");
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    syncButton.setEnabled(true);
                    syncStatus.setText(getString(R.string.sync_error, safeMessage(e)));
                });
            }
        });
    }

    /**
     * Reads the count on the io executor and picks the label on the UI thread. Pending operations
     * take priority over the last-sync time; with neither, a fixed local-only message is shown.
     */
    private void refreshSyncLabel() {
        // The guard covers calls made before onCreate has assigned app.
        if (app == null) return;
        app.io().execute(() -> {
            int pending = app.database().syncOperationDao().countForProfile(app.sessionStore().getProfileId());
            long lastSyncAt = app.sessionStore().getLastSyncAt();
            runOnUiThread(() -> {
                if (pending > 0) {
                    syncStatus.setText(getString(R.string.pending_count, pending));
                } else if (lastSyncAt > 0) {
                    // lastSyncAt is treated as epoch milliseconds and formatted in the device
                    // locale's short date and short time styles.
                    syncStatus.setText(getString(R.string.last_sync, java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(new Date(lastSyncAt))));
                } else {
                    syncStatus.setText("Маршрут сохранён локально");
                }
            });
        });
    }

    /**
     * Does the summary math and one photo count per completed task on the io executor, then builds
     * the dialog on the UI thread. Photos are summed only over result.completedTasks.
     */
    private void showDaySummary() {
        // A copy, since the observer refills allTasks on the UI thread while this runs.
        List<TaskEntity> tasks = new ArrayList<>(allTasks);
        app.io().execute(() -> {
            LocalDate today = LocalDate.now();
            DayRouteSummary.Result result = DayRouteSummary.calculate(tasks, today, java.time.ZoneId.systemDefault());
            StringBuilder visitedStores = new StringBuilder();
            int photos = 0;
            for (TaskEntity task : result.completedTasks) {
                photos += app.database().photoDao().countForTask(task.serverId);
                if (visitedStores.length() > 0) visitedStores.append("\n");
                visitedStores.append("• ").append(task.storeName);
            }
            // Truncates to whole minutes. Example: 5,430 seconds gives 90 minutes, later shown as
            // 1 h 30 min.
            int workMinutes = (int) (result.workDurationSeconds / 60);
            String visitedStoresText = visitedStores.toString();
            // Copied to a final local because the lambda cannot capture the photos counter, which
            // is reassigned inside the loop.
            int summaryPhotos = photos;
            runOnUiThread(() -> {
                new AlertDialog.Builder(this)
                        .setTitle("Итоги маршрута за сегодня")
                        .setView(buildDaySummaryView(result, workMinutes, summaryPhotos, visitedStoresText))
                        .setPositiveButton("Закрыть", null)
                        .show();
            });
        });
    }

    private View buildDaySummaryView(DayRouteSummary.Result result, int workMinutes, int photos, String visitedStoresText) {
        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setPadding(dp(22), dp(6), dp(22), dp(8));

        // Clamping the divisor to 1 avoids division by zero when nothing is planned. Integer
        // division truncates, and the result is capped at 100. Example: 7 done of 9 planned gives
        // 700 / 9 = 77%.
        int planTotal = Math.max(1, result.plannedToday);
        int progress = Math.min(100, result.completedFromTodayPlan * 100 / planTotal);
        TextView ratio = summaryText(result.completedFromTodayPlan + " из " + result.plannedToday + " по плану", 24, true);
        root.addView(ratio);
        // When nothing is planned, the percentage is replaced by a no-tasks message and the bar is
        // forced to 0.
        TextView progressText = summaryText(result.plannedToday == 0 ? "На сегодня задания не назначены" : "Выполнено " + progress + "% маршрута", 13, false);
        progressText.setTextColor(getColor(R.color.text_secondary));
        root.addView(progressText);

        android.widget.ProgressBar bar = new android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgress(result.plannedToday == 0 ? 0 : progress);
        bar.setProgressTintList(android.content.res.ColorStateList.valueOf(getColor(R.color.accent_warm)));
        android.widget.LinearLayout.LayoutParams barParams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, dp(10));
        barParams.setMargins(0, dp(10), 0, dp(14));
        root.addView(bar, barParams);

        root.addView(summaryMetricRow("Завершено всего", String.valueOf(result.completedToday), "Осталось сегодня", String.valueOf(result.remainingTodayPlan())));
        root.addView(summaryMetricRow("Закрыто просроченных", String.valueOf(result.overdueCompleted), "Сделано фото", String.valueOf(photos)));
        // Minutes are split into hours and remainder. Example: 90 minutes renders as 1 h 30 min.
        root.addView(summaryMetricRow("Время в визитах", workMinutes / 60 + " ч " + (workMinutes % 60) + " мин", "Ждут отправки", String.valueOf(result.pendingSend)));

        TextView send = summaryText(result.pendingSend == 0
                ? "Все завершённые визиты переданы серверу."
                : "Данные сохранены на телефоне и будут отправлены автоматически.", 13, true);
        // Success colour only when nothing is waiting to be sent; any pending count switches to
        // the warning colour.
        send.setTextColor(getColor(result.pendingSend == 0 ? R.color.status_success : R.color.warning));
        send.setPadding(0, dp(12), 0, dp(4));
        root.addView(send);

        // The visited list is added only when at least one completed task contributed a store
        // name.
        if (!visitedStoresText.isEmpty()) {
            TextView visited = summaryText("Посещённые точки\n" + visitedStoresText, 13, false);
            visited.setPadding(0, dp(8), 0, 0);
            root.addView(visited);
        }
        return root;
    }

    private android.widget.LinearLayout summaryMetricRow(String leftLabel, String leftValue, String rightLabel, String rightValue) {
        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.addView(summaryMetric(leftLabel, leftValue));
        row.addView(summaryMetric(rightLabel, rightValue));
        return row;
    }

    private View summaryMetric(String label, String value) {
        android.widget.LinearLayout metric = new android.widget.LinearLayout(this);
        metric.setOrientation(android.widget.LinearLayout.VERTICAL);
        metric.setPadding(dp(12), dp(10), dp(12), dp(10));
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
        drawable.setColor(getColor(R.color.surface_muted));
        drawable.setCornerRadius(dp(14));
        metric.setBackground(drawable);
        // Width 0 with weight 1 makes the two metrics in a row share its width equally.
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(dp(3), dp(3), dp(3), dp(3));
        metric.setLayoutParams(params);
        TextView valueText = summaryText(value, 18, true);
        TextView labelText = summaryText(label, 11, false);
        labelText.setTextColor(getColor(R.color.text_secondary));
        metric.addView(valueText);
        metric.addView(labelText);
        return metric;
    }

    private TextView summaryText(String value, int sp, boolean bold) {
        TextView text = new TextView(this);
        text.setText(value);
        // A bare number passed to setTextSize is read as scaled pixels, so the sp argument keeps
        // its meaning.
        text.setTextSize(sp);
        text.setTextColor(getColor(R.color.text_primary));
        if (bold) text.setTypeface(text.getTypeface(), android.graphics.Typeface.BOLD);
        return text;
    }

    /**
     * Returns early without a network, because the route is computed online. When neither location
     * permission is held, it requests both and continues in onRequestPermissionsResult; otherwise
     * it goes straight to capturing a location.
     */
    private void startRoutePlanning() {
        if (!NetworkUtils.isConnected(this)) {
            Toast.makeText(this, "Для расчёта по дорогам нужен интернет", Toast.LENGTH_LONG).show();
            return;
        }
        boolean fine = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ROUTE_LOCATION);
            return;
        }
        captureRouteLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the route request is handled here; other request codes fall through untouched.
        if (requestCode != REQUEST_ROUTE_LOCATION) return;
        boolean granted = false;
        // Either permission being granted is enough to continue. An empty grantResults array, as
        // on an interrupted request, counts as denied.
        for (int result : grantResults) granted = granted || result == PackageManager.PERMISSION_GRANTED;
        if (granted) captureRouteLocation();
        else Toast.makeText(this, "Без GPS нельзя определить начало маршрута", Toast.LENGTH_LONG).show();
    }

    /**
     * Uses the newer of the cached GPS and network fixes if it is under three minutes old (180,000
     * ms). Otherwise it asks one provider for a single update and arms a 15-second timeout.
     * Whichever fires first cancels the other, and every path ends in requestRoute or in resetting
     * the button.
     */
    private void captureRouteLocation() {
        setRouteBusy(true, "Определяю местоположение…");
        try {
            routeLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location last = newestLocation(safeRouteLastLocation(LocationManager.GPS_PROVIDER), safeRouteLastLocation(LocationManager.NETWORK_PROVIDER));
            if (last != null && System.currentTimeMillis() - last.getTime() < 180_000) {
                requestRoute(last);
                return;
            }
            // GPS is chosen when enabled, then network. An empty string marks that neither
            // provider is on.
            String provider = routeLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                    : routeLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : "";
            if (provider.isEmpty()) {
                setRouteBusy(false, null);
                Toast.makeText(this, "Включите геолокацию на телефоне", Toast.LENGTH_LONG).show();
                return;
            }
            routeLocationListener = location -> {
                // Stops the listener and the timeout before requesting the route, so the timeout
                // cannot fire a second request.
                stopRouteLocation();
                requestRoute(location);
            };
            routeLocationManager.requestSingleUpdate(provider, routeLocationListener, Looper.getMainLooper());
            routeHandler.postDelayed(() -> {
                // A null listener means the update already arrived and cleaned up, so the timeout
                // does nothing.
                if (routeLocationListener == null) return;
                stopRouteLocation();
                // Falls back to the cached fix even though it is older than three minutes.
                if (last != null) requestRoute(last);
                else {
                    setRouteBusy(false, null);
                    Toast.makeText(this, "GPS не определён. Проверьте геолокацию и повторите.", Toast.LENGTH_LONG).show();
                }
            }, 15_000);
        } catch (SecurityException e) {
            setRouteBusy(false, null);
            Toast.makeText(this, "Нет разрешения на GPS", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            setRouteBusy(false, null);
            Toast.makeText(this, "GPS недоступен: " + safeMessage(e), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns null instead of throwing when the provider's last fix cannot be read, so
     * newestLocation treats it as absent.
     */
    private Location safeRouteLastLocation(String provider) {
        if (routeLocationManager == null) return null;
        try {
            return routeLocationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Null-tolerant choice of the more recent fix by timestamp. On a tie the first argument, the
     * GPS fix at the call site, wins.
     */
    private static Location newestLocation(Location first, Location second) {
        if (first == null) return second;
        if (second == null) return first;
        return first.getTime() >= second.getTime() ? first : second;
    }

    private void stopRouteLocation() {
        // Clears every callback on routeHandler, which holds only the timeout.
        routeHandler.removeCallbacksAndMessages(null);
        if (routeLocationManager != null && routeLocationListener != null) {
            try {
                routeLocationManager.removeUpdates(routeLocationListener);
            } catch (SecurityException ignored) {
            }
        }
        // Nulling the listener lets this run more than once and tells a later timeout that
        // location work is finished.
        routeLocationListener = null;
    }

    /**
     * Marks the button busy, builds the route on the io executor from the fix's latitude and
     * longitude, and shows either the plan or an error dialog. The button is reset on both
     * outcomes.
     */
    private void requestRoute(Location location) {
        setRouteBusy(true, "Считаю порядок по дорогам…");
        app.io().execute(() -> {
            try {
                JSONObject route = app.repository().buildTodayRoute(location.getLatitude(), location.getLongitude());
                runOnUiThread(() -> {
                    setRouteBusy(false, null);
                    showRoutePlan(route);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRouteBusy(false, null);
                    new AlertDialog.Builder(this)
                            .setTitle("Маршрут не рассчитан")
                            .setMessage(safeMessage(e))
                            .setPositiveButton("Закрыть", null)
                            .show();
                });
            }
        });
    }

    private void setRouteBusy(boolean busy, String text) {
        // The button is null before onCreate finds it, so early calls are ignored.
        if (routePlanButton == null) return;
        routePlanButton.setEnabled(!busy);
        // A busy state with null text, and every non-busy state, shows the default button label.
        routePlanButton.setText(busy && text != null ? text : getString(R.string.route_plan_button));
    }

    /**
     * A missing or empty stops array shows a message instead of opening the navigator. Otherwise
     * the whole route object is serialized into the route_json extra.
     */
    private void showRoutePlan(JSONObject route) {
        JSONArray stops = route.optJSONArray("stops");
        if (stops == null || stops.length() == 0) {
            Toast.makeText(this, "На сегодня нет точек для маршрута", Toast.LENGTH_LONG).show();
            return;
        }
        startActivity(new Intent(this, RouteNavigatorActivity.class).putExtra("route_json", route.toString()));
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending location request and its timeout so neither calls back into a
        // destroyed activity.
        stopRouteLocation();
        super.onDestroy();
    }

    /**
     * Converts dp to pixels with rounding. Example: 22 dp at density 2.75 gives 60.5, which rounds
     * to 61.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Falls back to the exception's simple class name when there is no message, so the UI never
     * shows the word null.
     */
    private static String safeMessage(Exception e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
}
