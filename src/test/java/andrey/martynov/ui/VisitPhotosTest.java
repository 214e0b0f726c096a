/*
 * Robolectric tests of the visit screen, TaskDetailActivity, for task 1001, with the visit already
 * started on the server in setup. open() builds the screen and taps its first shelf. camera() taps
 * a photo button, answers the AI mode dialog when one shows, and returns the capture intent. Each
 * test then does by hand what the capture screen or phone camera would leave behind: JPEG files, a
 * series manifest and a draft entry. It hands these back through receiveResult and checks three
 * places: the local photo rows via photos(), the server via repository.fetchServerTask and
 * stub.storedTask, and the screen's texts. The zone test also drives VisitZoneService through a
 * ServiceController with simulated GPS fixes.
 */
package andrey.martynov.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import andrey.martynov.R;
import andrey.martynov.data.PhotoEntity;
import andrey.martynov.net.StandInTestBase;
import andrey.martynov.sync.VisitZoneService;
import andrey.martynov.util.PhotoBatch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Photos, AI and zone control in the visit to task 1001 (stubs/seed.json), started through the repository. */
public class VisitPhotosTest extends StandInTestBase {
    /**
     * Assigned in open(); each test must call open() before using the screen helpers, aiText()
     * included.
     */
    private Activity visit;

    @Before
    public void startVisit() throws Exception {
        online(app);
        offMain(() -> {
            loginAnna();
            // The start is queued and then synced, so the server already holds visit 1001 as
            // started before any screen opens.
            repository.queueStart(1001);
            repository.syncPending();
        });
    }

    /** The visit as the route opens it, at its dairy shelf once the visit shows as open. */
    private void open() throws InterruptedException {
        visit = Robolectric.buildActivity(TaskDetailActivity.class,
                new Intent(app, TaskDetailActivity.class).putExtra("task_id", 1001L)).setup().get();
        ViewGroup shelves = visit.findViewById(R.id.categoryListContainer);
        // The finish button only counts once it is enabled, which the tests take as the visit
        // showing as open; waiting for the two shelves alone is not enough.
        await(() -> shelves.getChildCount() == 2 && visit.findViewById(R.id.finishButton).isEnabled());
        shelves.getChildAt(0).performClick();
    }

    /** Taps a photo button (online, the first of the server's AI modes is chosen) and returns the camera it starts. */
    private Intent camera(int button) throws InterruptedException {
        visit.findViewById(button).performClick();
        // A one-element array, because the lambda passed to await cannot assign a local variable.
        Intent[] started = new Intent[1];
        await(() -> {
            AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
            // The mode dialog is clicked on every poll in which it shows; offline, or with no
            // dialog, the loop just keeps looking for the started activity.
            if (modes != null && modes.isShowing()) shadowOf(modes).clickOnItem(0);
            // getNextStartedActivityForResult consumes its entry, so a found intent is kept in
            // started[0] and a later null poll does not clear it.
            ShadowActivity.IntentForResult next = shadowOf(visit).getNextStartedActivityForResult();
            if (next != null) started[0] = next.intent;
            return started[0] != null;
        });
        return started[0];
    }

    @Test
    public void aThreeFrameSeriesIsSavedAsOneBatchAndTheValuesOfItsAiJobFillTheRows() throws Exception {
        open();
        Intent capture = camera(R.id.categoryPhotoButton);
        // The path is a prefix: the screen expects the series frames at path_1.jpg, path_2.jpg and
        // so on, and the manifest at path.series.json.
        String path = capture.getStringExtra("path");
        assertTrue(capture.getBooleanExtra("series", false));
        // New photos must be placed under the app's files/photos folder.
        assertTrue(path.startsWith(new File(app.getFilesDir(), "photos").getPath() + "/"));
        // Where CaptureActivity leaves a series: the frames, its draft manifest and the draft's entry.
        ArrayList<String> frames = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            jpeg(new File(path + "_" + i + ".jpg"));
            frames.add(path + "_" + i + ".jpg");
        }
        File manifest = new File(path + ".series.json");
        Files.write(manifest.toPath(), "{\"paths\":[]}".getBytes(StandardCharsets.UTF_8));
        SharedPreferences drafts = app.getSharedPreferences("shelf_capture_drafts", Context.MODE_PRIVATE);
        String key = capture.getStringExtra("draft_key");
        // commit() writes at once, so the draft entry already exists when the result arrives;
        // after saving, the screen must delete both it and the manifest, which the check below
        // asserts.
        drafts.edit().putString(key, manifest.getPath()).commit();
        // RESULT_OK carries the frame paths in order, the draft manifest and key, and the capture
        // settings; edge is 0.
        shadowOf(visit).receiveResult(capture, Activity.RESULT_OK, new Intent().putStringArrayListExtra("paths", frames)
                .putExtra("draft_manifest", manifest.getPath()).putExtra("draft_key", key)
                .putExtra("quality_mode", "ORIGINAL").putExtra("edge", 0).putExtra("camera_source", "CAMERAX"));
        await(() -> aiText().startsWith("Анализ AI готов"));
        assertTrue(aiText(), aiText().contains("\nКефир 1%\nФейсы: 2 · Обычная цена: "));

        List<PhotoEntity> saved = photos();
        // Three frames give three photo rows, each counting 3 members and all sharing one
        // shelf_batch_id.
        assertEquals(3, saved.size());
        Set<String> batches = new HashSet<>(), clients = new HashSet<>(), onServer = new HashSet<>();
        for (PhotoEntity photo : saved) {
            assertEquals(3, PhotoBatch.count(photo));
            batches.add(PhotoBatch.metadata(photo).optString("shelf_batch_id"));
            clients.add(photo.clientId);
        }
        assertEquals(1, batches.size());
        // The client ids on the server match the local ones exactly, so every frame of the series
        // was uploaded.
        offMain(() -> { for (PhotoEntity photo : repository.fetchServerTask(1001).photos) onServer.add(photo.clientId); });
        assertEquals(clients, onServer);
        assertFalse(manifest.exists() || drafts.contains(key));
        // The stand-in's job brings the store's last facings and prices: Кефир 1% had 2 facings.
        RecyclerView rows = visit.findViewById(R.id.skuRecycler);
        // Both conditions are polled together because the SKU rows appear before the AI job fills
        // their facings.
        await(() -> rows.getChildCount() == 3 && "2".equals(((TextView) rows.getChildAt(0).findViewById(R.id.facingsInput)).getText().toString()));
        assertEquals("Кефир 1%", ((TextView) rows.getChildAt(0).findViewById(R.id.skuTitle)).getText().toString());
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.priceSourceInfo)).getText().toString().startsWith("Цена распознана AI"));
    }

    @Test
    public void aShelfPositionPhotoFromThePhoneCameraIsSavedAndUploadedWithItsReceipt() throws Exception {
        open();
        Intent capture = camera(R.id.positionPhotoButton);
        // A position photo is a single frame: the series extra must be false, with true given as
        // the default so that a missing extra fails.
        assertFalse(capture.getBooleanExtra("series", true));
        // CaptureActivity's "Открыть камеру телефона" answers with RESULT_FIRST_USER.
        shadowOf(visit).receiveResult(capture, Activity.RESULT_FIRST_USER, null);
        // Idling the main looper lets the screen react to RESULT_FIRST_USER by starting the phone
        // camera before the test reads the next started activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent phone = shadowOf(visit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, phone.getAction());
        // The camera is told to write through a content Uri of the app's own authority, not a file
        // Uri.
        assertEquals("andrey.martynov.files", ((Uri) phone.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // The phone camera would write the image itself; here the test writes a JPEG to the
        // capture path before answering RESULT_OK with no data.
        jpeg(new File(capture.getStringExtra("path")));
        shadowOf(visit).receiveResult(phone, Activity.RESULT_OK, null);
        await(() -> aiText().startsWith("Анализ AI готов"));

        PhotoEntity photo = photos().get(0);
        assertEquals("FINAL_SHELF", photo.operation);
        // The photo counts as uploaded only once the server has returned both its id and a
        // confirmation time, and both must be positive.
        assertTrue(photo.uploaded && photo.serverPhotoId > 0 && photo.serverConfirmedAt > 0);
        List<Long> onServer = new ArrayList<>();
        offMain(() -> { for (PhotoEntity p : repository.fetchServerTask(1001).photos) if (p.clientId.equals(photo.clientId)) onServer.add(p.serverPhotoId); });
        // Exactly one server photo carries this client id, so the upload was not repeated.
        assertEquals(List.of(photo.serverPhotoId), onServer);

        // Deleted on the phone, it leaves the stand-in with the sync the deletion asks for.
        ViewGroup thumbnails = visit.findViewById(R.id.categoryPhotoContainer);
        await(() -> thumbnails.getChildCount() == 1);
        thumbnails.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // In this thumbnail dialog the negative button is the delete choice, as both deletion
        // tests use it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        List<PhotoEntity> left = new ArrayList<>();
        await(() -> {
            // The list is cleared on every poll so that photos from an earlier fetch cannot keep
            // the wait going or end it.
            left.clear();
            try {
                offMain(() -> left.addAll(repository.fetchServerTask(1001).photos));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return left.isEmpty();
        });
    }

    @Test
    public void offlineASeriesWaitsInTheQueueAndAFrameOfItCannotBeDeletedAlone() throws Exception {
        // Going offline before open() makes the screen show the offline AI text instead of running
        // a job.
        offline(app);
        open();
        Intent capture = camera(R.id.categoryPhotoButton);
        ArrayList<String> frames = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            jpeg(new File(capture.getStringExtra("path") + "_" + i + ".jpg"));
            frames.add(capture.getStringExtra("path") + "_" + i + ".jpg");
        }
        shadowOf(visit).receiveResult(capture, Activity.RESULT_OK, new Intent().putStringArrayListExtra("paths", frames)
                .putExtra("draft_manifest", capture.getStringExtra("path") + ".series.json").putExtra("draft_key", capture.getStringExtra("draft_key"))
                .putExtra("quality_mode", "ORIGINAL").putExtra("camera_source", "SYSTEM"));
        await(() -> aiText().equals(visit.getString(R.string.ai_offline)));
        // The queued series goes out with the sync the screen asked for (sockets still reach the stand-in here).
        await(() -> photos().stream().allMatch(photo -> photo.serverPhotoId > 0));

        ViewGroup thumbnails = visit.findViewById(R.id.categoryPhotoContainer);
        await(() -> thumbnails.getChildCount() == 2);
        // Tapping the second frame asks to delete one member of a series, which the screen refuses
        // with a toast, so both rows stay.
        thumbnails.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> "Кадр входит в общую серию. Удалять кадры можно в просмотре до отправки серии.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, photos().size());
    }

    @Test
    public void leavingTheStoreZoneClosesTheVisitOnTheStandInAndAReasonReopensIt() throws Exception {
        // The location permission is granted before the service is created, so it can ask for
        // updates at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The control runs for another open visit and waits for its fix when this visit takes it over.
        offMain(() -> repository.queueStart(1002));
        LocationManager gps = app.getSystemService(LocationManager.class);
        // startCommand(0, 1) delivers the start intent for task 1002 with start id 1.
        ServiceController<VisitZoneService> control = Robolectric.buildService(VisitZoneService.class,
                new Intent(app, VisitZoneService.class).putExtra("task_id", 1002L)).create().startCommand(0, 1);
        // The wait ends once the service has registered a location listener for the other visit.
        await(() -> !shadowOf(gps).getRequestLocationUpdateListeners().isEmpty());
        open();
        // Robolectric only records started services and does not run them, so the intent open()
        // sent is taken here and delivered to the same controller with start id 2.
        Intent zone = shadowOf(app).getNextStartedService();
        assertEquals(VisitZoneService.class.getName(), zone.getComponent().getClassName());
        control.withIntent(zone).startCommand(0, 2);
        // About 11 km from Пятёрочка №12 (55.7601, 37.6202).
        Location far = new Location(LocationManager.GPS_PROVIDER);
        far.setLatitude(55.66);
        far.setLongitude(37.62);
        // The fix claims 12 m accuracy, so it is far from the shop by distance rather than just
        // imprecise.
        far.setAccuracy(12);
        far.setTime(System.currentTimeMillis());
        await(() -> {
            // The fix is sent again on every poll because the service may not yet be listening for
            // this visit when the first one arrives; polling stops once the server reports DONE.
            shadowOf(gps).simulateLocation(far);
            return "DONE".equals(serverStatus());
        });

        Button reopen = visit.findViewById(R.id.startButton);
        // After the zone closes the visit, the start button comes back relabelled as a reopen
        // action.
        await(() -> reopen.getVisibility() == View.VISIBLE && reopen.getText().toString().equals("Открыть визит повторно"));
        reopen.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Ошибка GPS у входа в магазин");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "IN_PROGRESS".equals(serverStatus()));
        // The reason typed in the dialog reaches the server as reopen_reason.
        assertEquals("Ошибка GPS у входа в магазин", stub.storedTask(1001).optString("reopen_reason"));
        TextView status = visit.findViewById(R.id.detailStatus);
        await(() -> status.getText().toString().equals("Визит в работе"));
    }

    /**
     * optString gives an empty string while the task has no status, so the polls simply keep
     * waiting; any other failure becomes an IllegalStateException so that lambdas can call this
     * method.
     */
    private String serverStatus() {
        try {
            return stub.storedTask(1001).optString("status");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes a real 64x48 JPEG at quality 80, so code that opens the image finds a valid file.
     */
    private static void jpeg(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
    }

    private List<PhotoEntity> photos() {
        List<List<PhotoEntity>> found = new ArrayList<>();
        try {
            // The query runs away from the main thread, and its result is passed out through the
            // list because the lambda cannot assign a local; get(0) relies on offMain having
            // finished by the time it returns.
            offMain(() -> found.add(db.photoDao().getForTask(1001)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return found.get(0);
    }

    private String aiText() {
        return ((TextView) visit.findViewById(R.id.aiStatusText)).getText().toString();
    }
}
