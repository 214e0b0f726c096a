/*
 * Runs a camera screen that takes shelf photos, either one frame written to a caller-given path or
 * a series of up to five frames. Frames come from a CameraX preview with tap-to-focus or from the
 * phone's camera app through the TakePicture contract. Intent extras set the mode and output path,
 * and the path must lie under the app's files/photos directory. A series is saved after each
 * change to a JSON manifest next to that path, and SharedPreferences maps the draft key to the
 * manifest so a later launch can restore the frames. The saving flag and focus confirmation decide
 * when the shoot button works, and the series result carries frame paths plus capture settings.
 */
package andrey.martynov.ui;

import andrey.martynov.util.ImageUtils;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class CaptureActivity extends AppCompatActivity {
    private PreviewView preview;
    /**
     * Null until bindCamera succeeds; takePicture does nothing while it is null.
     */
    private ImageCapture capture;
    /**
     * Null until bound, which makes focusAt a no-op, so the shoot button is then enabled only by
     * system mode or restored state.
     */
    private Camera camera;
    /**
     * Output file for a single shot; in a series it gives the folder and name prefix for frame
     * files and the default manifest name.
     */
    private File destination;
    /**
     * Defaults to the destination path plus ".series.json"; restoreDraft may swap in the manifest
     * recorded under the draft key.
     */
    private File manifest;
    private TextView status;
    private TextView counter;
    private LinearLayout thumbnails;
    private Button shoot;
    private Button send;
    private Button system;
    /**
     * Frame file handed to the phone's camera app; kept in instance state so the TakePicture
     * result can still find it if the activity is recreated.
     */
    private File systemFile;
    /**
     * Absolute frame paths in capture order, which is the left-to-right order shown to the user;
     * capped at five by the shoot guards and restoreDraft.
     */
    private final ArrayList<String> frames = new ArrayList<>();
    private String draftKey;
    private String qualityMode;
    private int requestedEdge;
    private boolean originalMode;
    private boolean series;
    /**
     * True from the start of a capture until its callback runs; while set, shooting, sending,
     * switching source, refocusing and leaving are blocked.
     */
    private boolean saving;

    private boolean systemMode;
    // The latest tap must win, so stale focus callbacks are ignored by generation.
    private int focusGeneration;
    private ActivityResultLauncher<Uri> systemCamera;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { requestExit(); }
        });
        originalMode = getIntent().getBooleanExtra("original", false);
        requestedEdge = getIntent().getIntExtra("edge", 0);
        series = getIntent().getBooleanExtra("series", false);
        systemMode = getIntent().getBooleanExtra("system", false);
        draftKey = getIntent().getStringExtra("draft_key");
        qualityMode = getIntent().getStringExtra("quality_mode");
        // A recreated activity keeps the source chosen before recreation, though restoreDraft can
        // still override it from the manifest.
        if (saved != null) systemMode = saved.getBoolean("system_mode", systemMode);
        // The Activity Result API requires registration during creation. A cancelled or empty shot
        // clears saving and calls updateSeries so the buttons come back.
        systemCamera = registerForActivityResult(new ActivityResultContracts.TakePicture(), ok -> {
            saving = false;
            if (ok && systemFile != null && systemFile.length() > 0) acceptFrame(systemFile);
            else {
                status.setText("Снимок отменён. Уже снятые кадры сохранены.");
                updateSeries();
            }
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);
        root.setPadding(dp(12), dp(20), dp(12), dp(18));
        root.setBackgroundColor(Color.rgb(18, 24, 32));
        status = new TextView(this); status.setTextColor(Color.WHITE); status.setTextSize(15);
        status.setPadding(dp(8), dp(6), dp(8), dp(10));
        status.setText("Камера AM запускается…");
        root.addView(status);
        preview = new PreviewView(this); preview.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        counter = new TextView(this); counter.setTextColor(Color.WHITE); counter.setTextSize(15);
        counter.setPadding(dp(8), dp(8), dp(8), dp(4)); root.addView(counter);
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        thumbnails = new LinearLayout(this); scroller.addView(thumbnails);
        root.addView(scroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(76)));
        // The thumbnail strip, counter and send button exist only for a series.
        scroller.setVisibility(series ? View.VISIBLE : View.GONE);
        counter.setVisibility(series ? View.VISIBLE : View.GONE);
        // Starts disabled; focus confirmation, unsupported metering or system mode enable it.
        shoot = new Button(this); shoot.setText("Сделать фото"); shoot.setEnabled(false);
        root.addView(shoot);
        send = new Button(this); send.setText("Просмотр и отправка"); send.setVisibility(series ? View.VISIBLE : View.GONE); root.addView(send);
        send.setOnClickListener(v -> reviewSeries());
        system = new Button(this);
        system.setText(systemMode ? "Переключить на камеру AM" : "Открыть камеру телефона");
        root.addView(system);
        system.setOnClickListener(v -> {
            // Outside a series this button only returns RESULT_FIRST_USER and closes, leaving the
            // caller to open the phone camera.
            if (!series) {
                setResult(RESULT_FIRST_USER);
                finish();
                return;
            }
            if (saving) return;
            systemMode = !systemMode;
            system.setText(systemMode ? "Переключить на камеру AM" : "Открыть камеру телефона");
            // System mode skips the focus gate and enables shooting at once; switching back
            // rebinds CameraX. updateSeries enables this button only while no frame exists, so one
            // series never mixes sources.
            if (systemMode) { preview.setVisibility(View.GONE); shoot.setEnabled(true); }
            else { startCamera(); }
        });
        Button cancel = new Button(this); cancel.setText("Отмена"); root.addView(cancel);
        cancel.setOnClickListener(v -> requestExit());
        setContentView(root);
        // Any failure in this block, such as a missing path extra, a rejected path or an
        // unreadable manifest, lands in the catch, and the shoot button then never gets a click
        // listener.
        try {
            destination = new File(getIntent().getStringExtra("path"));
            // The trailing separator makes the prefix test exact: files/photos2/a.jpg fails
            // because it does not start with files/photos/.
            String photoRoot = new File(getFilesDir(), "photos").getCanonicalPath() + File.separator;
            if (!destination.getCanonicalPath().startsWith(photoRoot)) throw new IllegalArgumentException("Недопустимый путь фото");
            manifest = new File(destination.getAbsolutePath() + ".series.json");
            // Restored frames and settings must be loaded before the shoot handler and
            // updateSeries use them.
            if (series) restoreDraft(photoRoot);
            if (saved != null && saved.getString("system_file") != null)
                systemFile = new File(saved.getString("system_file"));
            shoot.setOnClickListener(v -> {
                // In a series with the phone camera, every frame is taken by the system camera app.
                if (systemMode && series) {
                    // nextFrame gives each frame a fresh file. saving is set before launch so a
                    // second tap is ignored until the result arrives, and the file is shared with
                    // the camera app through a FileProvider URI.
                    if (!saving && frames.size() < 5) {
                        systemFile = nextFrame();
                        saving = true;
                        systemCamera.launch(FileProvider.getUriForFile(this, getPackageName() + ".files", systemFile));
                    }
                    return;
                }
                takePicture();
            });
            // Runs before the camera starts so restored thumbnails and counts show at once.
            updateSeries();
            if (!systemMode) startCamera();
            else {
                preview.setVisibility(View.GONE);
                shoot.setEnabled(true);
                status.setText("Камера телефона · снимки одной полки добавляются в общую серию");
            }
            return;
        } catch (Exception e) {
            status.setText("Не удалось открыть камеру. Используйте камеру телефона.");
            return;
        }
    }

    private void startCamera() {
        preview.setVisibility(View.VISIBLE);
        // The listener runs on the main executor, so bindCamera can touch views directly.
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> bindCamera(future), ContextCompat.getMainExecutor(this));
    }

    private File nextFrame() {
        // In a series each frame becomes a sibling file, for example shelf.jpg gives
        // shelf.jpg_<uuid>.jpg; a single shot writes straight over the destination.
        return series ? new File(destination.getParentFile(), destination.getName() + "_" + UUID.randomUUID() + ".jpg") : destination;
    }

    private void restoreDraft(String photoRoot) throws Exception {
        SharedPreferences p = getSharedPreferences("shelf_capture_drafts", MODE_PRIVATE);
        // A null draft key is looked up under the empty key.
        String saved = p.getString(draftKey == null ? "" : draftKey, "");
        if (!saved.isEmpty()) {
            File savedManifest = new File(saved);
            // A recorded manifest is used only if it still exists and sits under the photo root;
            // otherwise the default manifest path stays.
            if (savedManifest.getCanonicalPath().startsWith(photoRoot) && savedManifest.isFile())
                manifest = savedManifest;
        }
        // With no manifest there is no draft, and the intent values stay in force.
        if (!manifest.isFile()) return;
        JSONObject o = new JSONObject(new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
        JSONArray a = o.getJSONArray("paths");
        // Manifest settings override both the intent extras and the saved instance state, so a
        // resumed series keeps its original capture settings.
        systemMode = o.optBoolean("system", systemMode);
        originalMode = o.optBoolean("original", originalMode);
        requestedEdge = o.optInt("edge", requestedEdge);
        qualityMode = o.optString("quality", qualityMode);
        system.setText(systemMode ? "Переключить на камеру AM" : "Открыть камеру телефона");
        // Takes at most the first five listed paths and silently drops any that were deleted or
        // lie outside the photo root, so frames can end up shorter than the list.
        for (int i = 0; i < Math.min(5, a.length()); i++) {
            File f = new File(a.getString(i));
            if (f.getCanonicalPath().startsWith(photoRoot) && f.isFile())
                frames.add(f.getAbsolutePath());
        }
    }

    private void persistDraft() {
        if (!series) return;
        try {
            // Writing to a temporary file first means a failed write leaves the previous manifest
            // untouched.
            File tmp = new File(manifest.getPath() + ".tmp");
            JSONObject o = new JSONObject().put("paths", new JSONArray(frames))
                    .put("system", systemMode).put("original", originalMode)
                    .put("edge", requestedEdge).put("quality", qualityMode);
            Files.write(tmp.toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), manifest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // commit writes synchronously, so the key is stored before requestExit calls finish.
            if (draftKey != null)
                getSharedPreferences("shelf_capture_drafts", MODE_PRIVATE).edit()
                        .putString(draftKey, manifest.getPath()).commit();
        } catch (Exception e) {
            status.setText("Не удалось сохранить черновик. Оставьте камеру открытой и отправьте серию.");
        }
    }

    private void acceptFrame(File file) {
        saving = false;
        // A single shot already sits at the destination, so the activity returns RESULT_OK without
        // extras.
        if (!series) { setResult(RESULT_OK); finish(); return; }
        frames.add(file.getAbsolutePath());
        persistDraft();
        updateSeries();
        status.setText(modeLabel() + "\nСнимайте слева направо, оставляя небольшой общий участок соседних кадров.");
        // updateSeries has just re-enabled shooting, and this delayed centre focus disables it
        // again until the next frame's focus is confirmed.
        if (!systemMode && frames.size() < 5)
            preview.postDelayed(() -> focusAt(preview.getWidth() / 2f, preview.getHeight() / 2f), 150);
    }

    private void updateSeries() {
        if (!series) return;
        long size = 0;
        for (String path : frames) size += new File(path).length();
        // Sums the sizes of the files on disk, for example 3,145,728 bytes in all shows as 3.0 МБ.
        counter.setText(String.format(Locale.getDefault(), "Одна полка · %d/5 фото · %.1f МБ", frames.size(), size / 1048576.0));
        send.setEnabled(!frames.isEmpty() && !saving);
        system.setEnabled(frames.isEmpty() && !saving);
        send.setText("Просмотреть и отправить · " + frames.size());
        // The label shows the number of the next frame, so two frames taken reads 3/5.
        shoot.setText(frames.size() == 5 ? "Снято 5 из 5" : "Сделать фото · " + (frames.size() + 1) + "/5");
        shoot.setEnabled(!saving && frames.size() < 5);
        // Thumbnails are rebuilt on every call, so each index captured below matches the current
        // list.
        thumbnails.removeAllViews();
        for (int i = 0; i < frames.size(); i++) {
            int index = i;
            ImageView thumbnail = new ImageView(this); thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setImageBitmap(ImageUtils.decodePreview(new File(frames.get(i)), 200));
            thumbnail.setContentDescription("Кадр " + (i + 1) + ". Нажмите для просмотра или удаления");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(82), dp(70));
            params.setMargins(dp(3), 0, dp(3), 0); thumbnails.addView(thumbnail, params);
            thumbnail.setOnClickListener(v -> {
                ImageView large = new ImageView(this); large.setAdjustViewBounds(true);
                large.setImageBitmap(ImageUtils.decodePreview(new File(frames.get(index)), 1500));
                new AlertDialog.Builder(this).setTitle("Кадр " + (index + 1) + " из " + frames.size())
                    .setView(large).setPositiveButton("Готово", null)
                    .setNegativeButton("Удалить кадр", (d, w) -> {
                        // remove returns the path, so the file is deleted and the draft rewritten.
                        // Later frames shift down one place, and updateSeries renumbers them.
                        new File(frames.remove(index)).delete();
                        persistDraft(); updateSeries();
                        // updateSeries enables shooting, so focus is confirmed again, as after a frame.
                        if (!systemMode) focusAt(preview.getWidth() / 2f, preview.getHeight() / 2f);
                    })
                    .show();
            });
        }
    }

    private void reviewSeries() {
        if (saving || frames.isEmpty()) return;
        new AlertDialog.Builder(this)
            .setTitle("Отправить " + frames.size() + " фото одной полки?")
            .setMessage("Кадры пронумерованы слева направо. Нажмите миниатюру, чтобы рассмотреть или удалить снимок. Все кадры будут обработаны вместе, с одним ответом по полке.")
            .setPositiveButton("Отправить серию", (d, w) -> {
                // The list is copied into the result. The manifest path and draft key go back to
                // the caller, and the draft is left on disk here.
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("paths", new ArrayList<>(frames))
                    .putExtra("draft_manifest", manifest.getPath()).putExtra("draft_key", draftKey)
                    .putExtra("quality_mode", qualityMode).putExtra("edge", requestedEdge)
                    .putExtra("camera_source", systemMode ? "SYSTEM" : "CAMERAX"));
                finish();
            })
            .setNegativeButton("Ещё посмотреть", null).show();
    }

    private void requestExit() {
        // Leaving during a save is refused so a frame being written is not lost.
        if (saving) {
            status.setText("Подождите сохранения снимка");
        } else if (series && !frames.isEmpty()) {
            // Frames are already persisted after each capture; the negative button writes the
            // manifest once more before closing.
            new AlertDialog.Builder(this)
                .setTitle("Серия ещё не отправлена")
                .setMessage("Можно продолжить съёмку или сохранить черновик. Он откроется при следующем нажатии первого фото этой полки.")
                .setPositiveButton("Продолжить", null)
                .setNegativeButton("Сохранить черновик", (d, w) -> { persistDraft(); finish(); })
                .show();
        } else {
            // Finishing without setResult leaves the default cancelled result.
            finish();
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("system_mode", systemMode);
        // The frame list is not stored here; after recreation it comes back from the manifest
        // through restoreDraft.
        if (systemFile != null) outState.putString("system_file", systemFile.getPath());
        super.onSaveInstanceState(outState);
    }

    private void bindCamera(ListenableFuture<ProcessCameraProvider> future) {
        try {
            // The future has already completed when this listener runs, so get does not block the
            // main thread.
            ProcessCameraProvider provider = future.get();
            ImageCapture.Builder builder = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .setJpegQuality(98);
            // Original mode asks for the highest available resolution. Otherwise a positive edge
            // asks for a 4:3 size near it, for example 4000 gives 4000×3000, choosing the closest
            // higher size and then lower; with neither, CameraX defaults apply.
            if (originalMode) builder.setResolutionSelector(new ResolutionSelector.Builder()
                    .setAllowedResolutionMode(ResolutionSelector.PREFER_HIGHER_RESOLUTION_OVER_CAPTURE_RATE)
                    .setResolutionStrategy(ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY).build());
            else if (requestedEdge > 0)
                builder.setResolutionSelector(new ResolutionSelector.Builder()
                    .setAspectRatioStrategy(new AspectRatioStrategy(AspectRatio.RATIO_4_3, AspectRatioStrategy.FALLBACK_RULE_AUTO))
                    .setResolutionStrategy(new ResolutionStrategy(new Size(requestedEdge, requestedEdge * 3 / 4),
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER)).build());
            capture = builder.build();
            Preview livePreview = new Preview.Builder().build();
            livePreview.setSurfaceProvider(preview.getSurfaceProvider());
            // Unbinding first lets a switch back from system mode bind again without stacking use
            // cases.
            provider.unbindAll();
            camera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, livePreview, capture);
            // Focus is triggered on finger lift, and the listener returns true to consume every
            // touch event on the preview.
            preview.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) { focusAt(event.getX(), event.getY()); v.performClick(); }
                return true;
            });
            // The delay lets the preview get a size, since focusAt returns early while its width
            // or height is zero.
            preview.postDelayed(() -> focusAt(preview.getWidth() / 2f, preview.getHeight() / 2f), 450);
        } catch (Exception e) {
            status.setText("Камера AM недоступна. Используйте камеру телефона.");
        }
    }

    private void focusAt(float x, float y) {
        // Skips focusing during a save, after five series frames, before a camera is bound, or
        // while the preview has no size.
        if (saving || series && frames.size() >= 5 || camera == null || preview.getWidth() <= 0 || preview.getHeight() <= 0) return;
        int generation = ++focusGeneration;
        // The metering area is 0.18 of the preview size around the touched point and drives
        // autofocus, exposure and white balance, which the camera cancels after five seconds.
        MeteringPoint point = preview.getMeteringPointFactory().createPoint(x, y, 0.18f);
        FocusMeteringAction action = new FocusMeteringAction.Builder(point,
                FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE | FocusMeteringAction.FLAG_AWB)
                .setAutoCancelDuration(5, TimeUnit.SECONDS).build();
        // When the device cannot run this metering, shooting is allowed without confirmation.
        if (!camera.getCameraInfo().isFocusMeteringSupported(action)) {
            status.setText(modeLabel() + "\nАвтофокус устройства не управляется приложением. Проверьте резкость на экране.");
            shoot.setEnabled(true);
            return;
        }
        // Shooting stays disabled until a success callback; a failed focus leaves it off until a
        // later tap succeeds.
        shoot.setEnabled(false);
        status.setText("Фокусируемся… держите телефон неподвижно");
        ListenableFuture<FocusMeteringResult> f = camera.getCameraControl().startFocusAndMetering(action);
        f.addListener(() -> {
            // Results that arrive after the activity starts finishing are dropped.
            if (generation != focusGeneration || isFinishing()) return;
            try {
                if (f.get().isFocusSuccessful()) {
                    status.setText(modeLabel() + "\nФокус подтверждён. Можно снимать.");
                    shoot.setEnabled(true);
                } else {
                    status.setText("Фокус не подтверждён. Коснитесь ценника ещё раз или используйте камеру телефона.");
                }
            } catch (Exception e) {
                status.setText("Не удалось подтвердить фокус. Коснитесь ценника ещё раз.");
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private String modeLabel() {
        if (originalMode) return "Оригинал · без повторного сжатия";
        return "Длинная сторона до " + requestedEdge + " px";
    }

    private void takePicture() {
        // Requiring an enabled shoot button ties CameraX captures to confirmed focus or
        // unsupported metering.
        if (saving || series && frames.size() >= 5 || capture == null || !shoot.isEnabled()) return;
        saving = true;
        send.setEnabled(false);
        shoot.setEnabled(false); status.setText("Сохраняем оригинал камеры… Не закрывайте экран.");
        // Uses the current display rotation so the saved JPEG is oriented as the user sees it,
        // falling back to ROTATION_0 when the preview has no display.
        capture.setTargetRotation(preview.getDisplay() != null ? preview.getDisplay().getRotation() : Surface.ROTATION_0);
        File target = nextFrame();
        capture.takePicture(new ImageCapture.OutputFileOptions.Builder(target).build(),
                ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
                    @Override public void onImageSaved(ImageCapture.OutputFileResults result) {
                        acceptFrame(target);
                    }
                    @Override public void onError(ImageCaptureException e) {
                        status.setText("Не удалось снять: " + e.getMessage());
                        // Shooting is enabled again explicitly because updateSeries returns early
                        // for a single shot.
                        saving = false; updateSeries();
                        shoot.setEnabled(true);
                    }
                });
    }

    /**
     * Converts density-independent pixels to pixels, for example at density 2.75 dp(12) is
     * round(33.0), so 33.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
