/*
 * The store visit, opened with the task's serverId under "task_id" (route list, summary report,
 * zone notification). It observes the stored task, its SKUs and photos, so it always shows what is
 * on the phone; every change is written through MerchRepository or the DAOs on app.io() and sent
 * later by the sync queue. The visit is editable only while it is IN_PROGRESS.
 */
package andrey.martynov.ui;

import andrey.martynov.MerchApplication;
import andrey.martynov.R;
import andrey.martynov.data.DefectEntity;
import andrey.martynov.data.ExtraTaskEntity;
import andrey.martynov.data.PhotoEntity;
import andrey.martynov.data.SkuEntity;
import andrey.martynov.data.TaskEntity;
import andrey.martynov.net.VisitPolicy;
import andrey.martynov.sync.SyncScheduler;
import andrey.martynov.util.AndroidSummaryReport;
import andrey.martynov.util.CategoryLabels;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TaskDetailActivity extends AppCompatActivity {
    private static final int REQUEST_START_LOCATION = 206;
    private static final List<String> DEFECT_TYPES = Arrays.asList("Брак", "Просрочка", "Недовес");

    private MerchApplication app;
    private long taskId;
    private TaskEntity task;
    private List<SkuEntity> skus = new ArrayList<>();
    /** Key of the category whose work panel is open; null shows the category list. */
    private String selectedCategory;
    /** The editable state the defect and extra lists were last drawn with. */
    private Boolean listsEditable;
    /** True while stored values are pushed into the quality views, so their listeners save nothing. */
    private boolean binding;

    private SkuAdapter adapter;
    private TextView title, address, status, photoCount, categoryTitle;
    private Button startButton, finishButton, saveLocalButton, finishCategoryButton, loadPreviousButton, addDefectButton;
    private CheckBox cleanCheck, tagsCheck, rotationCheck, expiryCheck;
    private EditText finalComment;
    private LinearLayout categoryList, categoryPanel, defectContainer, extraContainer;

    private final Handler locationHandler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    /** Non-null only while a single location update for the start is pending. */
    private LocationListener locationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);
        app = (MerchApplication) getApplication();
        taskId = getIntent().getLongExtra("task_id", 0);

        title = findViewById(R.id.detailTitle);
        address = findViewById(R.id.detailAddress);
        status = findViewById(R.id.detailStatus);
        photoCount = findViewById(R.id.photoCountText);
        categoryTitle = findViewById(R.id.selectedCategoryTitle);
        startButton = findViewById(R.id.startButton);
        finishButton = findViewById(R.id.finishButton);
        saveLocalButton = findViewById(R.id.saveLocalButton);
        finishCategoryButton = findViewById(R.id.finishCategoryButton);
        loadPreviousButton = findViewById(R.id.loadPreviousButton);
        addDefectButton = findViewById(R.id.addDefectButton);
        cleanCheck = findViewById(R.id.isCleanCheck);
        tagsCheck = findViewById(R.id.tagsOkCheck);
        rotationCheck = findViewById(R.id.rotationOkCheck);
        expiryCheck = findViewById(R.id.expiryWarningCheck);
        finalComment = findViewById(R.id.finalCommentInput);
        categoryList = findViewById(R.id.categoryListContainer);
        categoryPanel = findViewById(R.id.categoryWorkPanel);
        defectContainer = findViewById(R.id.defectContainer);
        extraContainer = findViewById(R.id.extraContainer);

        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        startButton.setOnClickListener(v -> startVisit());
        finishButton.setOnClickListener(v -> finishVisit());
        saveLocalButton.setOnClickListener(v -> saveOnPhone());
        findViewById(R.id.summaryButton).setOnClickListener(v -> showSummary());
        findViewById(R.id.backToShelfListButton).setOnClickListener(v -> openCategory(null));
        findViewById(R.id.changeShelfButton).setOnClickListener(v -> chooseCategory());
        findViewById(R.id.shelfOrderButton).setOnClickListener(v -> showShelfOrder());
        finishCategoryButton.setOnClickListener(v -> toggleCategoryFinished());
        loadPreviousButton.setOnClickListener(v -> {
            String category = selectedCategory;
            app.io().execute(() -> app.repository().loadPreviousPrices(taskId, category));
        });
        addDefectButton.setOnClickListener(v -> editDefect(new DefectEntity()));

        // Every answer the adapter reports is stored at once; the rows are the adapter's own entities.
        adapter = new SkuAdapter(sku -> app.io().execute(() -> app.repository().saveSku(sku)));
        RecyclerView recycler = findViewById(R.id.skuRecycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        for (CheckBox check : new CheckBox[]{cleanCheck, tagsCheck, rotationCheck, expiryCheck}) {
            check.setOnCheckedChangeListener((button, checked) -> saveSummary());
        }
        finalComment.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) saveSummary();
        });

        app.database().taskDao().observeTask(taskId).observe(this, this::showTask);
        app.database().skuDao().observeForTask(taskId).observe(this, this::showSkus);
        app.database().photoDao().observeForTask(taskId).observe(this, this::showPhotos);
    }

    @Override
    protected void onPause() {
        // Leaving the screen stores the field being edited, as losing its focus does.
        flushEdits();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopLocation();
        super.onDestroy();
    }

    private boolean editable() {
        return task != null && "IN_PROGRESS".equals(task.status);
    }

    private void showTask(TaskEntity stored) {
        if (stored == null) {
            title.setText("Задание не найдено");
            return;
        }
        task = stored;
        title.setText(task.storeName);
        address.setText(task.address);
        status.setText(statusText(task.status));
        boolean editable = editable();
        startButton.setVisibility("NEW".equals(task.status) ? View.VISIBLE : View.GONE);
        finishButton.setEnabled(editable);
        saveLocalButton.setEnabled(editable);
        addDefectButton.setEnabled(editable);
        binding = true;
        cleanCheck.setChecked(task.isClean);
        tagsCheck.setChecked(task.tagsOk);
        rotationCheck.setChecked(task.rotationOk);
        expiryCheck.setChecked(task.expiryWarning);
        // The field being typed in keeps its text until it loses focus and is stored.
        if (!finalComment.hasFocus()) finalComment.setText(task.finalComment);
        binding = false;
        for (View view : new View[]{cleanCheck, tagsCheck, rotationCheck, expiryCheck, finalComment}) view.setEnabled(editable);
        if (listsEditable == null || listsEditable != editable) loadLists();
        showCategories();
    }

    private static String statusText(String status) {
        if ("NEW".equals(status)) return "Визит не начат";
        if ("IN_PROGRESS".equals(status)) return "Визит в работе";
        if ("DONE".equals(status)) return "Визит завершён";
        if ("DONE_PENDING".equals(status)) return "Визит завершён · ждёт отправки";
        if ("DONE_ORPHANED".equals(status)) return "Удалено на сервере";
        if (status != null && status.startsWith("MISSED")) return "Не посещён";
        return status;
    }

    private void showSkus(List<SkuEntity> stored) {
        skus = stored == null ? new ArrayList<>() : stored;
        showCategories();
    }

    private void showPhotos(List<PhotoEntity> photos) {
        photoCount.setText("Фото визита: " + (photos == null ? 0 : photos.size()));
    }

    /** The task's SKUs by category key, in the stored order. */
    private Map<String, List<SkuEntity>> categories() {
        Map<String, List<SkuEntity>> categories = new LinkedHashMap<>();
        for (SkuEntity sku : skus) categories.computeIfAbsent(sku.categoryKey, key -> new ArrayList<>()).add(sku);
        return categories;
    }

    private void showCategories() {
        Map<String, List<SkuEntity>> categories = categories();
        categoryList.removeAllViews();
        for (List<SkuEntity> rows : categories.values()) {
            SkuEntity first = rows.get(0);
            MaterialButton button = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
            button.setText(getString(R.string.category_button_label, categoryName(first),
                    first.categoryFinished ? "завершена" : rows.size() + " SKU"));
            button.setOnClickListener(v -> openCategory(first.categoryKey));
            categoryList.addView(button);
        }
        List<SkuEntity> rows = selectedCategory == null ? null : categories.get(selectedCategory);
        categoryList.setVisibility(rows == null ? View.VISIBLE : View.GONE);
        categoryPanel.setVisibility(rows == null ? View.GONE : View.VISIBLE);
        if (rows == null) return;
        SkuEntity first = rows.get(0);
        categoryTitle.setText(categoryName(first));
        finishCategoryButton.setText(first.categoryFinished ? R.string.reopen_finished_category : R.string.finish_category);
        finishCategoryButton.setEnabled(editable());
        loadPreviousButton.setEnabled(editable() && !first.categoryFinished);
        adapter.setReadOnly(!editable() || first.categoryFinished);
        adapter.submit(rows);
    }

    private static String categoryName(SkuEntity sku) {
        return CategoryLabels.name(sku.categoryKey, sku.categoryName);
    }

    private void openCategory(String categoryKey) {
        flushEdits();
        selectedCategory = categoryKey;
        showCategories();
    }

    private void chooseCategory() {
        Map<String, List<SkuEntity>> categories = categories();
        List<String> keys = new ArrayList<>(categories.keySet());
        String[] names = new String[keys.size()];
        for (int i = 0; i < names.length; i++) names[i] = categoryName(categories.get(keys.get(i)).get(0));
        new AlertDialog.Builder(this).setTitle(R.string.category_prompt)
                .setItems(names, (dialog, which) -> openCategory(keys.get(which))).show();
    }

    private void toggleCategoryFinished() {
        String category = selectedCategory;
        boolean finish = !categories().get(category).get(0).categoryFinished;
        flushEdits();
        app.io().execute(() -> {
            app.repository().setCategoryFinished(taskId, category, finish);
            SyncScheduler.enqueue(this);
        });
        if (finish) Toast.makeText(this, R.string.category_finished_note, Toast.LENGTH_LONG).show();
    }

    /** The open category's SKUs by shelf group, in shelf order. */
    private void showShelfOrder() {
        List<SkuEntity> rows = new ArrayList<>(categories().get(selectedCategory));
        rows.sort(Comparator.comparingInt((SkuEntity sku) -> sku.shelfGroupOrder).thenComparingInt(sku -> sku.shelfOrder));
        StringBuilder text = new StringBuilder();
        String group = null;
        for (SkuEntity sku : rows) {
            if (!sku.shelfGroup.equals(group)) text.append(group == null ? "" : "\n").append(sku.shelfGroup).append('\n');
            group = sku.shelfGroup;
            text.append(sku.shelfOrder).append(". ").append(sku.title);
            if (!sku.shelfLabel.isEmpty()) text.append(" · ").append(sku.shelfLabel);
            text.append('\n');
        }
        new AlertDialog.Builder(this).setTitle(R.string.show_shelf_order).setMessage(text.toString().trim())
                .setPositiveButton("Закрыть", null).show();
    }

    /** Stores whatever field is being edited: SKU rows, comments and inputs save on losing focus. */
    private void flushEdits() {
        View focused = getWindow().getDecorView().findFocus();
        if (focused != null) focused.clearFocus();
    }

    private void saveSummary() {
        if (binding || !editable()) return;
        boolean clean = cleanCheck.isChecked(), tags = tagsCheck.isChecked();
        boolean rotation = rotationCheck.isChecked(), expiry = expiryCheck.isChecked();
        String comment = finalComment.getText().toString().trim();
        if (clean == task.isClean && tags == task.tagsOk && rotation == task.rotationOk && expiry == task.expiryWarning
                && comment.equals(task.finalComment)) return;
        app.io().execute(() -> app.database().taskDao().updateSummary(taskId, clean, tags, rotation, expiry, comment,
                System.currentTimeMillis()));
    }

    private void saveOnPhone() {
        flushEdits();
        app.io().execute(() -> {
            app.repository().queueCategorySaves(taskId);
            SyncScheduler.enqueue(this);
            runOnUiThread(() -> Toast.makeText(this, "Сохранено на телефоне и будет отправлено автоматически", Toast.LENGTH_LONG).show());
        });
    }

    // ---- start -------------------------------------------------------------------------------

    private void startVisit() {
        boolean fine = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_START_LOCATION);
            return;
        }
        captureStartLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_START_LOCATION) return;
        boolean granted = false;
        for (int result : grantResults) granted = granted || result == PackageManager.PERMISSION_GRANTED;
        if (granted) captureStartLocation();
        else refuseStart(getString(R.string.gps_permission_denied));
    }

    /** As on the route screen: a fix under three minutes old, else one update with a 15-second timeout. */
    private void captureStartLocation() {
        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location last = gps == null || (network != null && network.getTime() > gps.getTime()) ? network : gps;
            if (last != null && System.currentTimeMillis() - last.getTime() < 180_000) {
                startWithFix(last);
                return;
            }
            String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                    : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : "";
            if (provider.isEmpty()) {
                refuseStart(getString(R.string.gps_unavailable, "геолокация выключена"));
                return;
            }
            locationListener = location -> {
                stopLocation();
                startWithFix(location);
            };
            locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
            locationHandler.postDelayed(() -> {
                if (locationListener == null) return;
                stopLocation();
                refuseStart(getString(R.string.gps_timeout));
            }, 15_000);
            Toast.makeText(this, "Определяю местоположение…", Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            refuseStart(getString(R.string.gps_no_permission));
        } catch (Exception e) {
            refuseStart(getString(R.string.gps_unavailable, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
    }

    private void stopLocation() {
        locationHandler.removeCallbacksAndMessages(null);
        if (locationManager != null && locationListener != null) locationManager.removeUpdates(locationListener);
        locationListener = null;
    }

    /**
     * The fix is stored on the task, then the server's zone check decides: inside, the visit starts;
     * outside, only the attempt is queued as GPS evidence. Offline there is no check: the visit
     * starts and the server judges the queued start.
     */
    private void startWithFix(Location fix) {
        app.io().execute(() -> {
            app.repository().saveLocation(taskId, fix.getLatitude(), fix.getLongitude());
            boolean outside;
            try {
                outside = app.repository().checkVisitLocation(taskId, fix).optBoolean("outside");
            } catch (Exception offline) {
                outside = false;
            }
            if (outside) app.repository().queueStartAttempt(taskId);
            else app.repository().queueStart(taskId);
            SyncScheduler.enqueue(this);
            if (outside) runOnUiThread(() -> refuseStart("Вы вне зоны магазина"));
        });
    }

    /** Without the server's GPS permit the start is refused; with it, the visit may start as an override. */
    private void refuseStart(String reason) {
        if (VisitPolicy.gpsPermit().isEmpty()) {
            Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.start_visit)
                .setMessage(reason + ". Начать визит по GPS-допуску?")
                .setPositiveButton("Начать", (dialog, which) -> app.io().execute(() -> {
                    app.repository().queueStartOverride(taskId);
                    SyncScheduler.enqueue(this);
                }))
                .setNegativeButton("Отмена", null)
                .show();
    }

    // ---- finish and summary ------------------------------------------------------------------

    /** The requirements the server sent with the task are checked first; then the visit is queued as done. */
    private void finishVisit() {
        flushEdits();
        app.io().execute(() -> {
            TaskEntity current = app.database().taskDao().get(taskId);
            List<String> missingFacings = new ArrayList<>();
            if (current != null && current.requireFacings) {
                for (SkuEntity sku : app.database().skuDao().getForTask(taskId)) {
                    if (sku.isMatch && sku.facings.trim().isEmpty()) missingFacings.add(sku.title);
                }
            }
            if (!missingFacings.isEmpty()) {
                runOnUiThread(() -> Toast.makeText(this, "Укажите фейсы: " + String.join(", ", missingFacings), Toast.LENGTH_LONG).show());
                return;
            }
            app.repository().queueFinish(taskId);
            SyncScheduler.enqueueUrgent(this);
            runOnUiThread(() -> Toast.makeText(this, "Визит завершён. Отчёт будет отправлен автоматически", Toast.LENGTH_LONG).show());
        });
    }

    private void showSummary() {
        flushEdits();
        app.io().execute(() -> {
            TaskEntity current = app.database().taskDao().get(taskId);
            if (current == null) return;
            AndroidSummaryReport.Result report = AndroidSummaryReport.build(Collections.singletonList(current),
                    Collections.singletonMap(taskId, app.database().skuDao().getForTask(taskId)),
                    Collections.singletonMap(taskId, app.database().defectDao().getForTask(taskId)),
                    LocalDate.MIN, LocalDate.MAX, ZoneId.systemDefault());
            if (report.visits.isEmpty()) return;
            AndroidSummaryReport.Visit visit = report.visits.get(0);
            StringBuilder text = new StringBuilder(visit.statusText);
            for (AndroidSummaryReport.SkuLine sku : visit.skus) {
                text.append("\n\n").append(sku.title).append('\n').append(sku.mainText);
                if (!sku.noteText.isEmpty()) text.append('\n').append(sku.noteText);
            }
            if (!visit.defects.isEmpty()) text.append("\n\n").append(getString(R.string.defects_title));
            for (DefectEntity defect : visit.defects) text.append("\n• ").append(defectText(defect));
            runOnUiThread(() -> new AlertDialog.Builder(this).setTitle(R.string.visit_summary_title)
                    .setMessage(text.toString()).setPositiveButton("Закрыть", null).show());
        });
    }

    // ---- defects and manager's assignments ---------------------------------------------------

    /** Draws the defects and the assignments, read on app.io(). */
    private void loadLists() {
        boolean editable = editable();
        listsEditable = editable;
        app.io().execute(() -> {
            List<DefectEntity> defects = app.database().defectDao().getForTask(taskId);
            List<ExtraTaskEntity> extras = app.database().extraTaskDao().getForTask(taskId);
            runOnUiThread(() -> {
                // A comment being typed is stored before its field is drawn anew.
                flushEdits();
                defectContainer.removeAllViews();
                for (DefectEntity defect : defects) {
                    TextView row = label("• " + defectText(defect));
                    row.setPadding(0, dp(6), 0, dp(6));
                    if (editable) row.setOnClickListener(v -> editDefect(defect));
                    defectContainer.addView(row);
                }
                extraContainer.removeAllViews();
                findViewById(R.id.extraHeader).setVisibility(extras.isEmpty() ? View.GONE : View.VISIBLE);
                for (ExtraTaskEntity extra : extras) showExtra(extra, editable);
            });
        });
    }

    private static String defectText(DefectEntity defect) {
        StringBuilder text = new StringBuilder(defect.defectType).append(" · ").append(defect.skuName);
        if (!defect.expiryDate.isEmpty()) text.append(" · до ").append(defect.expiryDate);
        if (!defect.comment.isEmpty()) text.append(" · ").append(defect.comment);
        return text.toString();
    }

    /** Adds (localId 0), edits or removes a defect; each change marks the task as waiting to be sent. */
    private void editDefect(DefectEntity defect) {
        List<String> titles = new ArrayList<>();
        for (SkuEntity sku : skus) titles.add(sku.title);
        Spinner type = new Spinner(this);
        type.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, DEFECT_TYPES));
        type.setSelection(Math.max(0, DEFECT_TYPES.indexOf(defect.defectType)));
        Spinner sku = new Spinner(this);
        sku.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, titles));
        sku.setSelection(Math.max(0, titles.indexOf(defect.skuName)));
        EditText date = input("Срок годности, ГГГГ-ММ-ДД", defect.expiryDate);
        EditText comment = input("Комментарий", defect.comment);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(8), dp(22), 0);
        for (View view : new View[]{type, sku, date, comment}) content.addView(view);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.defects_title)
                .setView(content)
                .setPositiveButton("Сохранить", (dialog, which) -> {
                    defect.taskId = taskId;
                    defect.defectType = DEFECT_TYPES.get(type.getSelectedItemPosition());
                    int chosen = sku.getSelectedItemPosition();
                    if (chosen >= 0 && chosen < skus.size()) {
                        defect.skuName = skus.get(chosen).title;
                        defect.categoryKey = skus.get(chosen).categoryKey;
                    }
                    defect.expiryDate = date.getText().toString().trim();
                    defect.comment = comment.getText().toString().trim();
                    defect.localDirty = true;
                    changeDefects(() -> app.database().defectDao().upsert(defect));
                })
                .setNegativeButton("Отмена", null);
        if (defect.localId > 0) builder.setNeutralButton("Удалить", (dialog, which) ->
                changeDefects(() -> app.database().defectDao().delete(defect)));
        builder.show();
    }

    private void changeDefects(Runnable change) {
        app.io().execute(() -> {
            change.run();
            TaskEntity current = app.database().taskDao().get(taskId);
            if (current != null) app.database().taskDao().setStatus(taskId, current.status, "PENDING", true, System.currentTimeMillis());
            runOnUiThread(this::loadLists);
        });
    }

    /** An assignment with its comment, stored through the repository when the comment field loses focus. */
    private void showExtra(ExtraTaskEntity extra, boolean editable) {
        TextView name = label(extra.title);
        name.setTypeface(name.getTypeface(), android.graphics.Typeface.BOLD);
        extraContainer.addView(name);
        if (!extra.description.isEmpty()) extraContainer.addView(label(extra.description));
        EditText comment = input("Комментарий к поручению", extra.comment);
        comment.setEnabled(editable);
        comment.setOnFocusChangeListener((view, hasFocus) -> {
            String text = comment.getText().toString().trim();
            if (hasFocus || text.equals(extra.comment)) return;
            extra.comment = text;
            app.io().execute(() -> app.repository().saveExtraTask(extra));
        });
        extraContainer.addView(comment);
    }

    private TextView label(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(14);
        label.setTextColor(getColor(R.color.text_primary));
        return label;
    }

    private EditText input(String hint, String text) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setText(text);
        return input;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
