/*
 * The store visit, opened with the task's serverId under "task_id" (route list, summary report,
 * zone notification). It observes the stored task, its SKUs and photos, so it always shows what is
 * on the phone; every change is written through MerchRepository or the DAOs on app.io() and sent
 * later by the sync queue. The visit is editable only while it is IN_PROGRESS. Shelf photos go
 * through CaptureActivity and on to AI analysis; while the visit is open, VisitZoneService watches
 * the store zone, and a visit it closed can be reopened with a reason.
 */
package andrey.martynov.ui;

import andrey.martynov.MerchApplication;
import andrey.martynov.R;
import andrey.martynov.data.DefectEntity;
import andrey.martynov.data.ExtraTaskEntity;
import andrey.martynov.data.PhotoEntity;
import andrey.martynov.data.SkuEntity;
import andrey.martynov.data.TaskEntity;
import andrey.martynov.net.MerchRepository;
import andrey.martynov.net.VisitPolicy;
import andrey.martynov.sync.SyncScheduler;
import andrey.martynov.sync.VisitZoneService;
import andrey.martynov.util.AndroidSummaryReport;
import andrey.martynov.util.CategoryLabels;
import andrey.martynov.util.ImageUtils;
import andrey.martynov.util.NetworkUtils;
import andrey.martynov.util.PhotoBatch;
import andrey.martynov.util.PhotoQualityPreferences;
import andrey.martynov.util.PhotoWorkflow;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.FutureTask;

public class TaskDetailActivity extends AppCompatActivity {
    /**
     * onRequestPermissionsResult ignores every other request code, so only this request can lead
     * on to capturing the start location.
     */
    private static final int REQUEST_START_LOCATION = 206;
    /**
     * The list order is also the spinner order; a stored type that is missing from the list falls
     * back to the first entry.
     */
    private static final List<String> DEFECT_TYPES = Arrays.asList("Брак", "Просрочка", "Недовес");

    private MerchApplication app;
    private long taskId;
    /**
     * Null until the first emission of observeTask. Until then editable() is false, so every
     * control drawn earlier is read-only.
     */
    private TaskEntity task;
    /**
     * Replaced on every emission of the SKU observer, never changed in place.
     */
    private List<SkuEntity> skus = new ArrayList<>();
    /** Key of the category whose work panel is open; null shows the category list. */
    private String selectedCategory;
    /** The editable state the defect and extra lists were last drawn with. */
    private Boolean listsEditable;
    /** True while stored values are pushed into the quality views, so their listeners save nothing. */
    private boolean binding;

    private SkuAdapter adapter;
    private TextView title, address, status, photoCount, categoryTitle;
    private Button startButton, finishButton, saveLocalButton, finishCategoryButton, loadPreviousButton, addDefectButton,
            categoryDefectButton;
    private CheckBox cleanCheck, tagsCheck, rotationCheck, expiryCheck;
    private EditText finalComment;
    private LinearLayout categoryList, categoryPanel, defectContainer, extraContainer, photoContainer;
    private TextView aiStatus;
    private List<PhotoEntity> photos = new ArrayList<>();

    private ActivityResultLauncher<Intent> capture;
    /**
     * Its result reports only success. The photo itself is the file at capturePath, which is why
     * that path is kept across recreation.
     */
    private ActivityResultLauncher<Uri> phoneCamera;
    /**
     * The photo being taken, kept over recreation while a camera is open: its purpose ("SHELF" for
     * a series, "FINAL_SHELF", "GENERAL", "EXTRA:<assignment id>" or "DEFECT:<defect id>"), shelf and file.
     */
    private String captureFor, captureCategory, capturePath;
    /** The AI processing mode chosen on this screen; null until the server's modes were offered. */
    private String aiMode;
    /** The photo whose analysis is shown, 0 when none runs. */
    private long analyzingPhotoId;

    /**
     * Runs the 15-second location timeout on the main thread; stopLocation clears all its
     * callbacks at once.
     */
    private final Handler locationHandler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    /** Non-null only while a single location update for the start is pending. */
    private LocationListener locationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);
        app = (MerchApplication) getApplication();
        // Defaults to 0 when the intent carries no "task_id".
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
        photoContainer = findViewById(R.id.categoryPhotoContainer);
        aiStatus = findViewById(R.id.aiStatusText);

        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        // One button does two jobs: it reopens a visit the server closed automatically and
        // otherwise starts a new one.
        startButton.setOnClickListener(v -> {
            if (reopenable()) reopenVisit();
            else startVisit();
        });
        finishButton.setOnClickListener(v -> finishVisit());
        saveLocalButton.setOnClickListener(v -> saveOnPhone());
        findViewById(R.id.summaryButton).setOnClickListener(v -> showSummary());
        findViewById(R.id.backToShelfListButton).setOnClickListener(v -> openCategory(null));
        findViewById(R.id.changeShelfButton).setOnClickListener(v -> chooseCategory());
        findViewById(R.id.shelfOrderButton).setOnClickListener(v -> showShelfOrder());
        finishCategoryButton.setOnClickListener(v -> toggleCategoryFinished());
        loadPreviousButton.setOnClickListener(v -> {
            // The category is read on the UI thread before the job is posted, so switching shelves
            // meanwhile cannot change which shelf is loaded.
            String category = selectedCategory;
            app.io().execute(() -> app.repository().loadPreviousPrices(taskId, category));
        });
        // With a null category, the dialog offers the SKUs of every shelf.
        addDefectButton.setOnClickListener(v -> editDefect(new DefectEntity(), null));
        // The open shelf's own defect action: the same dialog with that shelf's SKUs.
        categoryDefectButton = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        categoryDefectButton.setText(R.string.category_defect_action);
        categoryDefectButton.setOnClickListener(v -> editDefect(new DefectEntity(), selectedCategory));
        // Adding at finishCategoryButton's index puts this button directly before it and pushes it
        // down by one.
        categoryPanel.addView(categoryDefectButton, categoryPanel.indexOfChild(finishCategoryButton));
        // Activity-result launchers have to be registered before the activity is started, which is
        // why this happens in onCreate.
        capture = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::captured);
        // As in CaptureActivity, an empty file counts as cancelled even when the camera app reports success.
        phoneCamera = registerForActivityResult(new ActivityResultContracts.TakePicture(), taken -> {
            // capturePath comes from savedInstanceState when the activity was recreated while the
            // camera app was open.
            if (taken && new File(capturePath).length() > 0)
                store(Collections.singletonList(capturePath), new PhotoQualityPreferences(this).getMode(), "SYSTEM", null);
        });
        if (savedInstanceState != null) {
            captureFor = savedInstanceState.getString("capture_for");
            captureCategory = savedInstanceState.getString("capture_category");
            capturePath = savedInstanceState.getString("capture_path");
            aiMode = savedInstanceState.getString("ai_mode");
        }
        // Shelf and position photos go to AI analysis, so the processing mode is settled first;
        // general photos skip that step.
        findViewById(R.id.categoryPhotoButton).setOnClickListener(v -> withAiMode(() -> openCamera("SHELF", true)));
        findViewById(R.id.positionPhotoButton).setOnClickListener(v -> withAiMode(() -> openCamera("FINAL_SHELF", false)));
        findViewById(R.id.addPhotoButton).setOnClickListener(v -> openCamera("GENERAL", false));
        ((TextView) findViewById(R.id.cameraModeText)).setText(new PhotoQualityPreferences(this).summary());

        // Every answer the adapter reports is stored at once; the rows are the adapter's own entities.
        adapter = new SkuAdapter(sku -> app.io().execute(() -> app.repository().saveSku(sku)));
        RecyclerView recycler = findViewById(R.id.skuRecycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        for (CheckBox check : new CheckBox[]{cleanCheck, tagsCheck, rotationCheck, expiryCheck}) {
            // The binding flag in saveSummary turns these calls into no-ops while showTask fills
            // in stored values.
            check.setOnCheckedChangeListener((button, checked) -> saveSummary());
        }
        finalComment.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) saveSummary();
        });

        // All three observers are tied to this activity's lifecycle and may emit in any order.
        // That is why showSkus and showPhotos also work while task is still null.
        app.database().taskDao().observeTask(taskId).observe(this, this::showTask);
        app.database().skuDao().observeForTask(taskId).observe(this, this::showSkus);
        app.database().photoDao().observeForTask(taskId).observe(this, this::showPhotos);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the pending-capture fields and the AI mode are kept; everything else is reloaded
        // from the database by the observers.
        outState.putString("capture_for", captureFor);
        outState.putString("capture_category", captureCategory);
        outState.putString("capture_path", capturePath);
        outState.putString("ai_mode", aiMode);
    }

    @Override
    protected void onPause() {
        // Leaving the screen stores the field being edited, as losing its focus does.
        flushEdits();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A pending location listener or timeout is removed here, so neither can start the visit
        // after the screen is gone.
        stopLocation();
        super.onDestroy();
    }

    private boolean editable() {
        return task != null && "IN_PROGRESS".equals(task.status);
    }

    private void showTask(TaskEntity stored) {
        // Nothing else is updated in this case, so controls keep the state they had before.
        if (stored == null) {
            title.setText("Задание не найдено");
            return;
        }
        task = stored;
        title.setText(task.storeName);
        address.setText(task.address);
        status.setText(statusText(task.status));
        boolean editable = editable();
        // The start button shows only for a new visit or one that can be reopened; otherwise it is
        // hidden.
        startButton.setVisibility("NEW".equals(task.status) || reopenable() ? View.VISIBLE : View.GONE);
        startButton.setText(reopenable() ? "Открыть визит повторно" : getString(R.string.start_visit));
        // Zone control runs while an open visit is shown (the service itself checks the policy).
        if (editable()) VisitZoneService.startForVisibleVisit(this, taskId);
        finishButton.setEnabled(editable);
        saveLocalButton.setEnabled(editable);
        addDefectButton.setEnabled(editable);
        for (int id : new int[]{R.id.categoryPhotoButton, R.id.positionPhotoButton, R.id.addPhotoButton}) findViewById(id).setEnabled(editable);
        // setChecked fires the checkbox listeners; with binding set, saveSummary returns without
        // writing the values it is being given.
        binding = true;
        cleanCheck.setChecked(task.isClean);
        tagsCheck.setChecked(task.tagsOk);
        rotationCheck.setChecked(task.rotationOk);
        expiryCheck.setChecked(task.expiryWarning);
        // The field being typed in keeps its text until it loses focus and is stored.
        if (!finalComment.hasFocus()) finalComment.setText(task.finalComment);
        binding = false;
        for (View view : new View[]{cleanCheck, tagsCheck, rotationCheck, expiryCheck, finalComment}) view.setEnabled(editable);
        // The defect and assignment lists are not observed, so they are redrawn only on the first
        // call and whenever the editable state flips. changeDefects reloads them itself after each
        // change.
        if (listsEditable == null || listsEditable != editable) loadLists();
        showCategories();
    }

    private static String statusText(String status) {
        if ("NEW".equals(status)) return "Визит не начат";
        if ("IN_PROGRESS".equals(status)) return "Визит в работе";
        if ("DONE".equals(status)) return "Визит завершён";
        if ("DONE_PENDING".equals(status)) return "Визит завершён · ждёт отправки";
        if ("DONE_ORPHANED".equals(status)) return "Удалено на сервере";
        // Every status beginning with MISSED gets the same text; any other unknown status is shown
        // as it is, and a null status stays null.
        if (status != null && status.startsWith("MISSED")) return "Не посещён";
        return status;
    }

    private void showSkus(List<SkuEntity> stored) {
        // A null emission counts as no SKUs, so the category list comes out empty.
        skus = stored == null ? new ArrayList<>() : stored;
        showCategories();
    }

    private void showPhotos(List<PhotoEntity> stored) {
        photos = stored == null ? new ArrayList<>() : stored;
        photoCount.setText("Фото визита: " + photos.size());
        showShelfPhotos();
    }

    /** The task's SKUs by category key, in the stored order. */
    private Map<String, List<SkuEntity>> categories() {
        // A LinkedHashMap keeps categories in first-seen order. For example, SKUs A (x), B (y), C
        // (x) give x: [A, C], then y: [B].
        Map<String, List<SkuEntity>> categories = new LinkedHashMap<>();
        for (SkuEntity sku : skus) categories.computeIfAbsent(sku.categoryKey, key -> new ArrayList<>()).add(sku);
        return categories;
    }

    private void showCategories() {
        Map<String, List<SkuEntity>> categories = categories();
        categoryList.removeAllViews();
        for (List<SkuEntity> rows : categories.values()) {
            // A group is created only when a SKU is added to it, so rows always has at least one
            // element. The first SKU stands for the category's name and finished flag.
            SkuEntity first = rows.get(0);
            MaterialButton button = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
            button.setText(getString(R.string.category_button_label, categoryName(first),
                    first.categoryFinished ? "завершена" : rows.size() + " SKU"));
            button.setOnClickListener(v -> openCategory(first.categoryKey));
            categoryList.addView(button);
        }
        // If the selected key no longer has SKUs, rows is null and the list shows again, though
        // selectedCategory keeps its old value.
        List<SkuEntity> rows = selectedCategory == null ? null : categories.get(selectedCategory);
        categoryList.setVisibility(rows == null ? View.VISIBLE : View.GONE);
        categoryPanel.setVisibility(rows == null ? View.GONE : View.VISIBLE);
        if (rows == null) return;
        SkuEntity first = rows.get(0);
        categoryTitle.setText(categoryName(first));
        finishCategoryButton.setText(first.categoryFinished ? R.string.reopen_finished_category : R.string.finish_category);
        finishCategoryButton.setEnabled(editable());
        categoryDefectButton.setEnabled(editable());
        loadPreviousButton.setEnabled(editable() && !first.categoryFinished);
        // Rows are read-only while the visit is not open or while the shelf is marked finished.
        adapter.setReadOnly(!editable() || first.categoryFinished);
        adapter.submit(rows);
        showShelfPhotos();
    }

    private static String categoryName(SkuEntity sku) {
        return CategoryLabels.name(sku.categoryKey, sku.categoryName);
    }

    private void openCategory(String categoryKey) {
        // Clearing focus first stores the row being typed in before the adapter is given another
        // shelf's rows.
        flushEdits();
        selectedCategory = categoryKey;
        showCategories();
    }

    private void chooseCategory() {
        Map<String, List<SkuEntity>> categories = categories();
        List<String> keys = new ArrayList<>(categories.keySet());
        String[] names = new String[keys.size()];
        // names is built in the same order as keys, so the index a tap reports maps straight back
        // to its key.
        for (int i = 0; i < names.length; i++) names[i] = categoryName(categories.get(keys.get(i)).get(0));
        new AlertDialog.Builder(this).setTitle(R.string.category_prompt)
                .setItems(names, (dialog, which) -> openCategory(keys.get(which))).show();
    }

    private void toggleCategoryFinished() {
        String category = selectedCategory;
        // The new state is the opposite of the shelf's current flag: a finished shelf is reopened,
        // and an open one is finished.
        boolean finish = !categories().get(category).get(0).categoryFinished;
        // Edits are flushed before the job is posted, so their saves are queued ahead of the
        // finished flag.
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
        // Sorting is by group order, then by position within the group. For example, (1,2), (0,5),
        // (1,1) become (0,5), (1,1), (1,2).
        rows.sort(Comparator.comparingInt((SkuEntity sku) -> sku.shelfGroupOrder).thenComparingInt(sku -> sku.shelfOrder));
        StringBuilder text = new StringBuilder();
        String group = null;
        for (SkuEntity sku : rows) {
            // A group heading is written each time the group changes, with a blank line before
            // every heading except the first.
            if (!sku.shelfGroup.equals(group)) text.append(group == null ? "" : "\n").append(sku.shelfGroup).append('\n');
            group = sku.shelfGroup;
            text.append(sku.shelfOrder).append(". ").append(sku.title);
            if (!sku.shelfLabel.isEmpty()) text.append(" · ").append(sku.shelfLabel);
            text.append('\n');
        }
        // trim drops the newline left after the last entry.
        new AlertDialog.Builder(this).setTitle(R.string.show_shelf_order).setMessage(text.toString().trim())
                .setPositiveButton("Закрыть", null).show();
    }

    /** Stores whatever field is being edited: SKU rows, comments and inputs save on losing focus. */
    private void flushEdits() {
        // Clearing focus fires the focus-change listeners, and those are what save the SKU rows,
        // comments and inputs.
        View focused = getWindow().getDecorView().findFocus();
        if (focused != null) focused.clearFocus();
    }

    private void saveSummary() {
        // This stops saves while stored values are being bound, and stops any save for a visit
        // that is not in progress.
        if (binding || !editable()) return;
        boolean clean = cleanCheck.isChecked(), tags = tagsCheck.isChecked();
        boolean rotation = rotationCheck.isChecked(), expiry = expiryCheck.isChecked();
        String comment = finalComment.getText().toString().trim();
        // Nothing is written when all five values equal the stored ones, so a focus loss on an
        // unchanged comment costs nothing. The comment is compared after trimming.
        if (clean == task.isClean && tags == task.tagsOk && rotation == task.rotationOk && expiry == task.expiryWarning
                && comment.equals(task.finalComment)) return;
        // The values are copied into locals on the UI thread; the background job never reads the
        // views.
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
        // Either permission is enough: a coarse-only grant still lets the start go ahead.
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
        // The request counts as granted when any entry is granted. An empty result array, as from
        // an interrupted request, counts as a refusal.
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
            // The newer of the two fixes wins, and a missing GPS fix falls back to the network
            // one. For example, GPS at 100 s and network at 120 s picks network.
            Location last = gps == null || (network != null && network.getTime() > gps.getTime()) ? network : gps;
            // 180,000 ms is three minutes, so a fix two minutes old starts the visit at once
            // without asking for an update.
            if (last != null && System.currentTimeMillis() - last.getTime() < 180_000) {
                startWithFix(last);
                return;
            }
            // GPS is preferred, then network; the empty string means neither provider is enabled.
            String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                    : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : "";
            if (provider.isEmpty()) {
                refuseStart(getString(R.string.gps_unavailable, "геолокация выключена"));
                return;
            }
            locationListener = location -> {
                // stopLocation runs first, which nulls the listener and cancels the timeout, so a
                // fix and a timeout cannot both be handled.
                stopLocation();
                startWithFix(location);
            };
            locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
            locationHandler.postDelayed(() -> {
                // A fix that arrived just before the timeout has already nulled the listener, so
                // the timeout does nothing.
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
            // The fix is stored before the zone check, so it is kept even when the visit is
            // refused.
            app.repository().saveLocation(taskId, fix.getLatitude(), fix.getLongitude());
            boolean outside;
            try {
                // optBoolean returns false when the key is missing, so an answer without "outside"
                // counts as inside the zone.
                outside = app.repository().checkVisitLocation(taskId, fix).optBoolean("outside");
            } catch (Exception offline) {
                // Any failure of the check, not only a network error, counts as offline, and the
                // start is queued.
                outside = false;
            }
            if (outside) app.repository().queueStartAttempt(taskId);
            else app.repository().queueStart(taskId);
            SyncScheduler.enqueue(this);
            // The refusal runs on the UI thread because it may show a dialog offering to start by
            // GPS permit.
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
                .setMessage(reason.replaceFirst("\\.$", "") + ". Начать визит по GPS-допуску?")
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
        // Flushing posts the pending field saves before this job, which then reads the stored
        // values.
        flushEdits();
        app.io().execute(() -> {
            TaskEntity current = app.database().taskDao().get(taskId);
            List<String> missingFacings = new ArrayList<>();
            // Only matched SKUs (isMatch) are checked, and a facings value made only of spaces
            // counts as missing.
            if (current != null && current.requireFacings) {
                for (SkuEntity sku : app.database().skuDao().getForTask(taskId)) {
                    if (sku.isMatch && sku.facings.trim().isEmpty()) missingFacings.add(sku.title);
                }
            }
            if (!missingFacings.isEmpty()) {
                runOnUiThread(() -> Toast.makeText(this, "Укажите фейсы: " + String.join(", ", missingFacings), Toast.LENGTH_LONG).show());
                return;
            }
            // The first photo of the visit is the shelf, the second the competitors' shelf, so the
            // requirements ask for one and two photos.
            int photosTaken = app.database().photoDao().getForTask(taskId).size();
            // Every photo of the task is counted, general ones included. The first-photo rule is
            // checked first, so zero photos give the shelf message even when both rules are set.
            String missingPhoto = current == null ? null
                    : current.requireFirstPhoto && photosTaken < 1 ? "Сделайте фото полки"
                    : current.requireSecondPhoto && photosTaken < 2 ? "Сделайте второе фото: полка конкурентов" : null;
            if (missingPhoto != null) {
                runOnUiThread(() -> Toast.makeText(this, missingPhoto, Toast.LENGTH_LONG).show());
                return;
            }
            // After the finish is queued, zone control for the visit stops and the sync is
            // scheduled as urgent.
            app.repository().queueFinish(taskId);
            VisitZoneService.stopForVisit(this, taskId);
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
            // The report may leave the task out, and then no dialog is shown.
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
        // The state is recorded before the asynchronous read, so later task emissions with the
        // same state do not start another load.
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
                    // When the visit is not editable, rows do not respond to taps, so defects
                    // cannot be edited.
                    if (editable) row.setOnClickListener(v -> editDefect(defect, null));
                    defectContainer.addView(row);
                }
                extraContainer.removeAllViews();
                // The assignments header shows only when there is at least one assignment.
                findViewById(R.id.extraHeader).setVisibility(extras.isEmpty() ? View.GONE : View.VISIBLE);
                for (ExtraTaskEntity extra : extras) showExtra(extra, editable);
            });
        });
    }

    private static String defectText(DefectEntity defect) {
        // For example, type X, SKU Y, no expiry date and comment Z give "X · Y · Z".
        StringBuilder text = new StringBuilder(defect.defectType).append(" · ").append(defect.skuName);
        if (!defect.expiryDate.isEmpty()) text.append(" · до ").append(defect.expiryDate);
        if (!defect.comment.isEmpty()) text.append(" · ").append(defect.comment);
        return text.toString();
    }

    /**
     * Adds (localId 0), edits or removes a defect, offering the SKUs of the given category (all when
     * null); each change marks the task as waiting to be sent.
     */
    private void editDefect(DefectEntity defect, String category) {
        List<SkuEntity> choices = new ArrayList<>();
        // titles runs parallel to choices, so a spinner position indexes both lists.
        for (SkuEntity sku : skus) if (category == null || category.equals(sku.categoryKey)) choices.add(sku);
        List<String> titles = new ArrayList<>();
        for (SkuEntity sku : choices) titles.add(sku.title);
        Spinner typeSpinner = new Spinner(this);
        typeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, DEFECT_TYPES));
        // indexOf returns -1 for a new or unknown value, and Math.max turns that into the first
        // item.
        typeSpinner.setSelection(Math.max(0, DEFECT_TYPES.indexOf(defect.defectType)));
        Spinner skuSpinner = new Spinner(this);
        skuSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, titles));
        skuSpinner.setSelection(Math.max(0, titles.indexOf(defect.skuName)));
        EditText date = input("Срок годности, ГГГГ-ММ-ДД", defect.expiryDate);
        EditText comment = input("Комментарий", defect.comment);
        Button photo = new Button(this);
        photo.setText(defect.photoPath.isEmpty() ? "Фото брака" : "Фото брака · снято");
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(8), dp(22), 0);
        for (View view : new View[]{typeSpinner, skuSpinner, date, comment, photo}) content.addView(view);
        Runnable fill = () -> {
            defect.taskId = taskId;
            defect.defectType = DEFECT_TYPES.get(typeSpinner.getSelectedItemPosition());
            int chosen = skuSpinner.getSelectedItemPosition();
            // With no SKUs to choose from, the spinner reports an invalid position, and the defect
            // keeps its earlier SKU and category.
            if (chosen >= 0 && chosen < choices.size()) {
                defect.skuName = choices.get(chosen).title;
                defect.categoryKey = choices.get(chosen).categoryKey;
            }
            defect.expiryDate = date.getText().toString().trim();
            defect.comment = comment.getText().toString().trim();
            // The flag marks the row as changed on the phone, so sync picks it up.
            defect.localDirty = true;
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.defects_title)
                .setView(content)
                .setPositiveButton("Сохранить", (dialog, which) -> {
                    fill.run();
                    changeDefects(() -> app.database().defectDao().upsert(defect));
                })
                .setNegativeButton("Отмена", null);
        // The delete option appears only for a defect already stored with a positive id.
        if (defect.localId > 0) builder.setNeutralButton("Удалить", (dialog, which) ->
                changeDefects(() -> app.database().defectDao().delete(defect)));
        AlertDialog shown = builder.show();
        // The defect is saved as filled in so far, and its photo is taken as the screen's other single photos.
        photo.setOnClickListener(v -> {
            // The dialog closes, the values are filled in, and the defect is upserted; the
            // returned id then names it in the "DEFECT:" purpose, so even a new defect has its row
            // before the photo comes back.
            shown.dismiss();
            fill.run();
            changeDefects(() -> {
                long id = app.database().defectDao().upsert(defect);
                runOnUiThread(() -> openCamera("DEFECT:" + id, false));
            });
        });
    }

    private void changeDefects(Runnable change) {
        app.io().execute(() -> {
            change.run();
            TaskEntity current = app.database().taskDao().get(taskId);
            // The task is read again so that its current status goes back unchanged along with
            // "PENDING".
            if (current != null) app.database().taskDao().setStatus(taskId, current.status, "PENDING", true, System.currentTimeMillis());
            // The lists are not observed, so they are redrawn here after every change.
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
            // Gaining focus saves nothing, and neither does losing it with unchanged text. The
            // entity is updated in place, so the next check compares against what was just saved.
            if (hasFocus || text.equals(extra.comment)) return;
            extra.comment = text;
            app.io().execute(() -> app.repository().saveExtraTask(extra));
        });
        extraContainer.addView(comment);
        Button photo = new Button(this);
        photo.setText(extra.photoPath.isEmpty() ? "Фото к поручению" : "Фото к поручению · снято");
        photo.setEnabled(editable);
        // The server's assignment id goes into the purpose; store parses it back and loads the
        // assignment by task and that id.
        photo.setOnClickListener(v -> openCamera("EXTRA:" + extra.serverExtraId, false));
        extraContainer.addView(photo);
    }

    // ---- photos and AI -----------------------------------------------------------------------

    /**
     * Opens the camera for a photo of the given purpose ("SHELF" series, "FINAL_SHELF", "GENERAL",
     * "EXTRA:<id>" or "DEFECT:<id>") of the open shelf, with the mode and camera chosen in the
     * settings. CaptureActivity shoots a single photo with its own camera only, so a single shot with
     * the phone camera chosen goes straight to the phone's camera app.
     */
    private void openCamera(String purpose, boolean series) {
        File folder = new File(getFilesDir(), "photos");
        // The directory may already exist, so the result of mkdirs is ignored.
        folder.mkdirs();
        captureFor = purpose;
        // With no shelf open, the photo is filed under "other".
        captureCategory = selectedCategory == null ? "other" : selectedCategory;
        // A random UUID in the file name keeps every shot's file separate, even across sessions of
        // the same task.
        capturePath = new File(folder, taskId + "_" + UUID.randomUUID() + ".jpg").getPath();
        PhotoQualityPreferences quality = new PhotoQualityPreferences(this);
        // Any camera setting other than CAMERAX counts as the phone camera.
        boolean system = !"CAMERAX".equals(quality.camera());
        // A series always goes through CaptureActivity, even with the phone camera chosen; only
        // single shots go straight to the phone camera app.
        if (system && !series) {
            openPhoneCamera();
            return;
        }
        String mode = quality.getMode();
        capture.launch(new Intent(this, CaptureActivity.class).putExtra("path", capturePath).putExtra("series", series)
                .putExtra("original", "ORIGINAL".equals(mode))
                .putExtra("edge", "ORIGINAL".equals(mode) ? 0 : Integer.parseInt(mode.substring(2)))
                .putExtra("system", system).putExtra("quality_mode", mode)
                // One draft per shelf of this visit: an unsent series reopens at the next shelf photo.
                .putExtra("draft_key", "shelf_" + taskId + "_" + captureCategory));
    }

    private void openPhoneCamera() {
        phoneCamera.launch(FileProvider.getUriForFile(this, getPackageName() + ".files", new File(capturePath)));
    }

    /** CaptureActivity's answer: RESULT_FIRST_USER asks for the phone camera; a series comes with its paths. */
    private void captured(ActivityResult result) {
        // The phone camera is opened for RESULT_FIRST_USER, and the next line then returns because
        // that code is not RESULT_OK.
        if (result.getResultCode() == RESULT_FIRST_USER) openPhoneCamera();
        if (result.getResultCode() != RESULT_OK) return;
        // Only a result with a "paths" list is treated as a series; anything else is the single
        // file at capturePath.
        Intent series = result.getData() == null || result.getData().getStringArrayListExtra("paths") == null ? null : result.getData();
        if (series == null) store(Collections.singletonList(capturePath), new PhotoQualityPreferences(this).getMode(), "CAMERAX", null);
        else store(series.getStringArrayListExtra("paths"), series.getStringExtra("quality_mode"),
                series.getStringExtra("camera_source"), series);
    }

    /**
     * Stores the photos taken: a shelf series as one batch (its draft is cleared once saved), a
     * single shot by its purpose, an assignment's or a defect's photo on it. AI photos are analysed next.
     */
    private void store(List<String> paths, String quality, String source, Intent draft) {
        // The capture fields are copied now, because a later capture may change them before the
        // background job runs.
        String purpose = captureFor, category = captureCategory;
        // The prefix reflects connectivity when the photo is saved, followed by the chosen mode,
        // which is empty when none was chosen. For example, online with mode m gives "AI:m".
        String aiStatus = (NetworkUtils.isConnected(this) ? "AI:" : "AI_OFFLINE:") + (aiMode == null ? "" : aiMode);
        // The last known fix is read on the UI thread before the job is posted.
        Location fix = lastFix();
        app.io().execute(() -> {
            try {
                if (purpose.startsWith("EXTRA:")) {
                    // substring(6) skips the six characters of "EXTRA:", and substring(7) below
                    // skips "DEFECT:".
                    ExtraTaskEntity extra = app.database().extraTaskDao().get(taskId, Long.parseLong(purpose.substring(6)));
                    extra.photoPath = paths.get(0);
                    app.repository().saveExtraTask(extra);
                    // Assignments are not observed, so the lists are redrawn for the photo's
                    // "taken" label.
                    runOnUiThread(this::loadLists);
                    return;
                }
                if (purpose.startsWith("DEFECT:")) {
                    // changeDefects posts its own job, which also marks the task as pending and
                    // redraws the lists.
                    changeDefects(() -> app.database().defectDao().setPhoto(Long.parseLong(purpose.substring(7)), paths.get(0)));
                    return;
                }
                List<PhotoEntity> rows = new ArrayList<>();
                for (String path : paths) rows.add(photo(path, purpose, category, quality, source, aiStatus, fix));
                // A shelf series is saved as one batch, which returns a single id for analysis.
                // Any other purpose stores its first path alone.
                long id = "SHELF".equals(purpose) ? app.repository().savePhotoBatch(rows) : app.repository().savePhoto(rows.get(0));
                if (draft != null) {
                    // The draft is removed only after the save succeeds; on an exception it stays,
                    // so the series reopens next time.
                    new File(draft.getStringExtra("draft_manifest")).delete();
                    getSharedPreferences("shelf_capture_drafts", MODE_PRIVATE).edit().remove(draft.getStringExtra("draft_key")).apply();
                }
                // General photos are stored without analysis; every other photo goes on to
                // analysis right after saving.
                if (!"GENERAL".equals(purpose)) runOnUiThread(() -> analyze(id));
            } catch (Exception e) {
                // String.valueOf keeps a null message from throwing; it is then shown as the text
                // "null".
                runOnUiThread(() -> Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show());
            }
        });
    }

    private PhotoEntity photo(String path, String purpose, String category, String quality, String source,
                              String aiStatus, Location fix) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds, only the image dimensions are read and no bitmap is allocated.
        // A failed decode leaves -1, which the Math.max calls below turn into 0.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        PhotoEntity photo = new PhotoEntity();
        photo.taskId = taskId;
        photo.localPath = path;
        photo.categoryKey = category;
        photo.qualityMode = quality;
        photo.fileSizeBytes = new File(path).length();
        photo.imageWidth = Math.max(0, bounds.outWidth);
        photo.imageHeight = Math.max(0, bounds.outHeight);
        // The metadata is a JSON object whose only key is "camera_source".
        photo.captureMetadata = new JSONObject().put("camera_source", source).toString();
        if (fix != null) {
            photo.captureLatitude = fix.getLatitude();
            photo.captureLongitude = fix.getLongitude();
            photo.captureAccuracy = fix.hasAccuracy() ? fix.getAccuracy() : null;
            photo.captureGpsAt = fix.getTime();
        }
        // General photos get no operation, kind or AI status.
        if ("GENERAL".equals(purpose)) return photo;
        // SHELF becomes a category scan for shelf analysis; any other purpose reaching this line
        // is a final shelf photo of kind SHELF_POSITION.
        photo.operation = "SHELF".equals(purpose) ? "CATEGORY_SCAN" : "FINAL_SHELF";
        photo.kind = "SHELF".equals(purpose) ? "SHELF_ANALYSIS" : "SHELF_POSITION";
        photo.aiStatus = aiStatus;
        return photo;
    }

    /** The newest last-known GPS or network fix, or null without one or without permission. */
    private Location lastFix() {
        try {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // The choice is the same as in captureStartLocation, but with no age limit, so an old
            // fix is still attached.
            return gps == null || network != null && network.getTime() > gps.getTime() ? network : gps;
        } catch (SecurityException noPermission) {
            return null;
        }
    }

    /**
     * The server's AI processing modes are offered once per screen; the choice travels with the
     * photos. Offline, or when the modes cannot be read, the choice made earlier (else the server's
     * default) stays.
     */
    private void withAiMode(Runnable then) {
        // Once a mode is chosen, or while offline, the photo action runs at once without asking.
        if (aiMode != null || !NetworkUtils.isConnected(this)) {
            then.run();
            return;
        }
        app.entryIo().execute(() -> {
            try {
                List<MerchRepository.AiProcessingMode> modes = app.repository().loadAiProcessingModes();
                String[] labels = new String[modes.size()];
                for (int i = 0; i < labels.length; i++) {
                    MerchRepository.AiProcessingMode mode = modes.get(i);
                    labels[i] = mode.description.isEmpty() ? mode.label : mode.label + " · " + mode.description;
                }
                // Dismissing the dialog without a choice runs nothing and leaves aiMode null, so
                // the next photo tap asks again.
                runOnUiThread(() -> new AlertDialog.Builder(this).setTitle("Обработка фото")
                        .setItems(labels, (dialog, which) -> {
                            aiMode = modes.get(which).key;
                            then.run();
                        }).show());
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // When the modes cannot be loaded, the error is shown and the photo still goes
                    // ahead with aiMode as it was.
                    showAi(String.valueOf(e.getMessage()));
                    then.run();
                });
            }
        });
    }

    /**
     * Sends an AI photo (a series through any of its frames) to analysis, showing its stage until
     * the outcome; offline, or when the server cannot be reached, it stays queued for sync.
     */
    private void analyze(long photoId) {
        if (!NetworkUtils.isConnected(this)) {
            queueForSync(photoId);
            return;
        }
        // This id ties the polling loop to this analysis: a newer analysis or the outcome changes
        // it, and the loop then stops.
        analyzingPhotoId = photoId;
        aiStatus.post(new Runnable() {
            @Override public void run() {
                if (analyzingPhotoId != photoId) return;
                showAi(getString(R.string.ai_analyzing) + "\n" + app.repository().photoStage(photoId));
                // The stage is polled every second by reposting the same runnable on the status
                // view.
                aiStatus.postDelayed(this, 1000);
            }
        });
        app.entryIo().execute(() -> {
            String text;
            try {
                // analyzePhoto is given storeEditsBeforeAi as the step to run before it writes AI
                // values.
                MerchRepository.AiOutcome outcome = app.repository().analyzePhoto(photoId, this::storeEditsBeforeAi);
                text = getString(R.string.ai_done) + "\n" + outcome.resultText
                        + (outcome.appliedItems > 0 ? "\nЗаполнено строк: " + outcome.appliedItems : "")
                        + (outcome.structured.isEmpty() ? "" : "\n" + outcome.structured)
                        + (outcome.detectedCategory.isEmpty() || outcome.detectedCategory.equals(outcome.requestedCategory) ? ""
                                : "\nНа фото категория: " + CategoryLabels.name(outcome.detectedCategory, outcome.detectedCategory))
                        + (outcome.layout.isEmpty() ? "" : "\n" + outcome.layout);
            } catch (IOException offline) {
                // An I/O failure counts as offline and queues the photo; any other exception is
                // shown as an AI failure.
                text = null;
            } catch (Exception e) {
                text = getString(R.string.ai_failed) + ": " + e.getMessage();
            }
            String shown = text;
            runOnUiThread(() -> {
                // Clearing the id stops the polling loop before the outcome is shown.
                analyzingPhotoId = 0;
                if (shown == null) queueForSync(photoId);
                else showAi(shown);
            });
        });
    }

    private void queueForSync(long photoId) {
        app.io().execute(() -> {
            app.repository().queuePhotoForSync(photoId);
            SyncScheduler.enqueue(this);
        });
        // The offline note is shown at once, without waiting for the queueing job.
        showAi(getString(R.string.ai_offline));
    }

    /**
     * The barrier analyzePhoto runs before it stores AI values: the row being typed in is saved
     * first, so a value the operator entered during the analysis is not overwritten.
     */
    private void storeEditsBeforeAi() {
        // flushEdits has to run on the UI thread, so it is wrapped in a FutureTask that this
        // worker thread can wait on.
        FutureTask<Void> flushed = new FutureTask<>(this::flushEdits, null);
        runOnUiThread(flushed);
        try {
            flushed.get();
            // Waiting for an empty job submitted to app.io() after the focus-loss saves makes the
            // wait cover the saves posted before it.
            app.io().submit(() -> { }).get();
        } catch (Exception interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void showAi(String text) {
        aiStatus.setVisibility(View.VISIBLE);
        aiStatus.setText(text);
    }

    /** The open shelf's photos as thumbnails with their frame number; a tap offers analysis and deletion. */
    private void showShelfPhotos() {
        photoContainer.removeAllViews();
        for (PhotoEntity photo : photos) {
            // Only photos of the open shelf are shown, and ones whose kind is GENERAL are left
            // out.
            if ("GENERAL".equals(photo.kind) || !photo.categoryKey.equals(selectedCategory)) continue;
            // Final shelf photos get a fixed label; others show their frame index over the series
            // count, for example 2/5.
            String name = PhotoWorkflow.isFinalShelf(photo.operation) ? "Выкладка"
                    : "Кадр " + PhotoBatch.index(photo) + "/" + PhotoBatch.count(photo);
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Thumbnails are decoded at a reduced size through decodePreview with a size argument
            // of 200, not at full resolution.
            image.setImageBitmap(ImageUtils.decodePreview(new File(photo.localPath), 200));
            cell.addView(image, new LinearLayout.LayoutParams(dp(82), dp(70)));
            cell.addView(label(name + "\n" + (photo.uploaded ? "на сервере" : "на телефоне")));
            cell.setPadding(dp(3), dp(4), dp(3), 0);
            cell.setOnClickListener(v -> photoActions(photo, name));
            photoContainer.addView(cell);
        }
    }

    private void photoActions(PhotoEntity photo, String name) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(name).setMessage(photo.aiResultText)
                .setNeutralButton("Закрыть", null);
        // When the visit is not editable, the dialog only shows the AI result text and a close
        // button.
        if (!editable()) {
            dialog.show();
            return;
        }
        // Analysis is offered only when the workflow allows it for this photo and its AI status is
        // not yet DONE.
        if (PhotoWorkflow.shouldSubmitToAi(photo.operation, photo.aiStatus) && !"DONE".equals(photo.aiStatus))
            dialog.setPositiveButton("Анализ AI", (d, which) -> analyze(photo.localId));
        dialog.setNegativeButton("Удалить", (d, which) -> app.io().execute(() -> {
            try {
                app.repository().deletePhoto(photo.localId);
                SyncScheduler.enqueue(this);
            } catch (IllegalStateException refused) {
                runOnUiThread(() -> Toast.makeText(this, refused.getMessage(), Toast.LENGTH_LONG).show());
            }
        }));
        dialog.show();
    }

    // ---- zone control ------------------------------------------------------------------------

    /** A visit the server closed automatically when the merchandiser left the zone. */
    private boolean reopenable() {
        // A visit counts as closed automatically only when it is DONE and carries an auto-close
        // token.
        return task != null && "DONE".equals(task.status) && task.autoCloseToken != null;
    }

    /** Such a visit is opened again with the merchandiser's reason, online. */
    private void reopenVisit() {
        EditText reason = input("Почему визит открывается снова", "");
        new AlertDialog.Builder(this).setTitle("Открыть визит повторно").setView(reason)
                .setPositiveButton("Открыть", (dialog, which) -> {
                    String text = reason.getText().toString().trim();
                    // A blank reason only shows a toast; the dialog closes anyway, so the button
                    // must be pressed again.
                    if (text.isEmpty()) {
                        Toast.makeText(this, "Укажите причину", Toast.LENGTH_LONG).show();
                        return;
                    }
                    app.io().execute(() -> {
                        try {
                            // The call goes to the repository at once rather than to the sync
                            // queue, and any failure is shown as a toast.
                            app.repository().reopenAutoClosed(taskId, text);
                        } catch (Exception e) {
                            runOnUiThread(() -> Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show());
                        }
                    });
                })
                .setNegativeButton("Отмена", null).show();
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
        // The same rounding as SimplePageActivity.dp: 12 dp at a density of 2.625 gives 32 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
