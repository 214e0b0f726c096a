/*
 * Builds a summary screen of the current profile's tasks, either for today or for this week up to
 * today, with a row of counters and one card per visit. onCreate wires a period toggle and the
 * bottom navigation, then calls loadReport. loadReport reads tasks, their SKUs and their defects
 * on the app's io executor and passes them to AndroidSummaryReport.build. It then posts render
 * back to the UI thread, which rebuilds every view in the container. The container and weekMode
 * fields are shared by all of these steps: the toggle flips weekMode and reloads, and onResume
 * reloads whenever the screen returns to the foreground.
 */
package andrey.martynov.ui;

import andrey.martynov.MerchApplication;
import andrey.martynov.R;
import andrey.martynov.data.DefectEntity;
import andrey.martynov.data.SkuEntity;
import andrey.martynov.data.TaskEntity;
import andrey.martynov.util.AndroidSummaryReport;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SummaryReportActivity extends AppCompatActivity {

    private MerchApplication app;

    private LinearLayout container;
    /**
     * Starts false, so the screen opens in day mode until the week button is checked.
     */
    private boolean weekMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary_report);
        app = (MerchApplication) getApplication();
        container = findViewById(R.id.summaryReportContainer);

        MaterialButtonToggleGroup toggle = findViewById(R.id.summaryPeriodToggle);
        // The toggle group reports both the unchecking of the old button and the checking of the
        // new one. Returning on uncheck means a period switch triggers exactly one reload.
        toggle.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (!isChecked) return;
            // Any checked button other than the week button means day mode.
            weekMode = checkedId == R.id.summaryWeekButton;
            loadReport();
        });

        BottomNavigationView nav = findViewById(R.id.bottomNavigation);
        nav.setSelectedItemId(R.id.nav_summary);
        // Each other tab starts its screen and finishes this one, so the summary does not stay on
        // the back stack.
        nav.setOnItemSelectedListener(item -> {
            if (item.getItemId() == R.id.nav_chat) {
                startActivity(new Intent(this, ChatActivity.class));
                finish();
                return true;
            }
            if (item.getItemId() == R.id.nav_routes) {
                Intent intent = new Intent(this, TaskListActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing task list screen to the front
                // instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
            if (item.getItemId() == R.id.nav_problems) {
                startActivity(new Intent(this, ProblemStoresActivity.class));
                finish();
                return true;
            }
            // Returning true for the summary tab keeps it shown as selected; unknown ids return
            // false and are not selected.
            return item.getItemId() == R.id.nav_summary;
        });
        loadReport();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the foreground, so changes made in a task detail screen show
        // up here. Each render clears the container first, so repeated loads never stack duplicate
        // cards.
        if (container != null) loadReport();
    }

    private void loadReport() {
        // The placeholder stays until render replaces it after the background work finishes.
        container.removeAllViews();
        container.addView(label("Формирую свод…", 14, false));
        // Today is read once, and the same value is passed to the query and the header. This keeps
        // the two consistent even if the background work crosses midnight. On a Sunday,
        // with(MONDAY) moves back six days, because ISO weeks run Monday to Sunday.
        LocalDate today = LocalDate.now();
        // Week mode covers Monday through today; day mode covers today only.
        LocalDate from = weekMode ? today.with(DayOfWeek.MONDAY) : today;
        app.io().execute(() -> {
            // All of the profile's tasks are loaded; narrowing them to the from–today range is
            // left to build, using the system time zone.
            List<TaskEntity> tasks = app.database().taskDao().getAllForProfile(app.sessionStore().getProfileId());
            Map<Long, List<SkuEntity>> skus = new HashMap<>();
            Map<Long, List<DefectEntity>> defects = new HashMap<>();
            // Both maps are keyed by the task's serverId. They cost one SKU query and one defect
            // query per task, so the load time grows with the number of tasks.
            for (TaskEntity task : tasks) {
                skus.put(task.serverId, app.database().skuDao().getForTask(task.serverId));
                defects.put(task.serverId, app.database().defectDao().getForTask(task.serverId));
            }
            AndroidSummaryReport.Result result = AndroidSummaryReport.build(tasks, skus, defects, from, today, ZoneId.systemDefault());
            // Views may only be touched on the UI thread, so the result is handed back before
            // rendering.
            runOnUiThread(() -> render(result, from, today));
        });
    }

    private void render(AndroidSummaryReport.Result report, LocalDate from, LocalDate to) {
        container.removeAllViews();
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        container.addView(label("Период: " + from.format(fmt) + " — " + to.format(fmt), 13, false));
        container.addView(metrics(report));
        // The counters are added before the empty check, so an empty period still shows its zero
        // totals.
        if (report.visits.isEmpty()) {
            TextView empty = label("В этом периоде нет сохранённых заданий. Выполните синхронизацию маршрута.", 15, false);
            empty.setPadding(dp(8), dp(30), dp(8), dp(30));
            container.addView(empty);
            return;
        }
        for (AndroidSummaryReport.Visit visit : report.visits) {
            container.addView(visitCard(visit));
        }
    }

    private View metrics(AndroidSummaryReport.Result report) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(12), 0, dp(6));
        row.addView(metric("Заданий", report.total));
        row.addView(metric("Завершено", report.done));
        row.addView(metric("В работе", report.active));
        row.addView(metric("С изменениями", report.problemStores));
        return row;
    }

    private View metric(String title, int value) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(8), dp(10), dp(8), dp(10));
        box.setBackgroundColor(getColor(R.color.surface_warm));
        // A width of 0 with weight 1 makes the four counter boxes share the row equally, whatever
        // their text length.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(dp(2), 0, dp(2), 0);
        box.setLayoutParams(lp);
        box.addView(label(String.valueOf(value), 21, true));
        TextView name = label(title, 10, false);
        name.setTextColor(getColor(R.color.text_secondary));
        box.addView(name);
        return box;
    }

    private View visitCard(AndroidSummaryReport.Visit visit) {
        MaterialCardView card = new MaterialCardView(this);
        card.setRadius(dp(16));
        card.setCardElevation(dp(1));
        card.setStrokeWidth(dp(1));
        // Visits with problems get a warning-coloured outline; all others get the neutral border.
        card.setStrokeColor(getColor(visit.hasProblems ? R.color.warning : R.color.border_warm));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, dp(8), 0, dp(8));
        card.setLayoutParams(cardParams);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(15), dp(14), dp(15), dp(14));

        content.addView(label(visit.task.storeName, 18, true));
        TextView address = label(visit.task.address, 13, false);
        address.setTextColor(getColor(R.color.text_secondary));
        content.addView(address);
        TextView status = label(visit.statusText + " · " + visit.dateText, 13, true);
        // The colour comes from the status text itself. Text starting with "Завершён" is green,
        // text containing "работе" uses the warning colour, and anything else is grey.
        status.setTextColor(getColor(visit.statusText.startsWith("Завершён") ? R.color.status_success : (visit.statusText.contains("работе") ? R.color.warning : R.color.text_secondary)));
        status.setPadding(0, dp(6), 0, dp(8));
        content.addView(status);

        // An empty SKU list gets an explanatory line instead of a blank card body.
        if (visit.skus.isEmpty()) {
            content.addView(label("Данные SKU ещё не загружены для этого задания.", 12, false));
        } else {
            for (AndroidSummaryReport.SkuLine sku : visit.skus) {
                LinearLayout skuBox = new LinearLayout(this);
                skuBox.setOrientation(LinearLayout.VERTICAL);
                skuBox.setPadding(dp(10), dp(8), dp(10), dp(8));
                // Problem SKUs get the muted background to set them apart from normal ones.
                skuBox.setBackgroundColor(getColor(sku.problem ? R.color.surface_muted : R.color.surface_warm));
                skuBox.addView(label(sku.title, 13, true));
                skuBox.addView(label(sku.mainText, 12, false));
                // The note line is added only for non-null, non-empty notes, so SKUs without a
                // note take no extra space.
                if (sku.noteText != null && !sku.noteText.isEmpty()) {
                    TextView note = label(sku.noteText, 11, true);
                    note.setTextColor(getColor(R.color.accent_warm_dark));
                    note.setPadding(0, dp(4), 0, 0);
                    skuBox.addView(note);
                }
                content.addView(skuBox);
            }
        }

        if (!visit.defects.isEmpty()) {
            TextView header = label("Брак и просрочка", 13, true);
            header.setTextColor(getColor(R.color.warning));
            header.setPadding(0, dp(10), 0, dp(3));
            content.addView(header);
            // Each defect becomes one bullet line of type and SKU name; its comment is appended
            // only when present.
            for (DefectEntity defect : visit.defects) {
                String line = "• " + defect.defectType + " · " + defect.skuName;
                if (defect.comment != null && !defect.comment.isEmpty()) line += " · " + defect.comment;
                content.addView(label(line, 12, false));
            }
        }

        card.addView(content);
        // A tap opens the task detail screen, passing the task's serverId as "task_id".
        card.setOnClickListener(view -> {
            Intent intent = new Intent(this, TaskDetailActivity.class);
            intent.putExtra("task_id", visit.task.serverId);
            startActivity(intent);
        });
        return card;
    }

    private TextView label(String text, int sp, boolean bold) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(sp);
        label.setTextColor(getColor(R.color.text_primary));
        if (bold) label.setTypeface(label.getTypeface(), android.graphics.Typeface.BOLD);
        return label;
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds to the nearest pixel; with a density of 2.75, dp(16)
        // gives 44.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
