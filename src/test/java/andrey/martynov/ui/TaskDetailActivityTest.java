package andrey.martynov.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import andrey.martynov.R;
import andrey.martynov.data.PhotoEntity;
import andrey.martynov.data.SkuEntity;
import andrey.martynov.net.StandInTestBase;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The visit screen as the route opens it (task_id), against the stand-in, logged in as merchandiser 7. */
public class TaskDetailActivityTest extends StandInTestBase {
    @Test
    public void startingWithAFixAtTheStoreMakesTheVisitInProgressOnTheStandIn() throws Exception {
        offMain(this::loginAnna);
        // The location permission has to be granted before the screen may read the last known fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7601);
        fix.setLongitude(37.6202);
        fix.setTime(System.currentTimeMillis());
        // The fix is placed at the same point that the navigator test shows as the route's first
        // stop.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        TaskDetailActivity activity = open(1001);
        activity.findViewById(R.id.startButton).performClick();
        await(() -> serverStatus().equals("IN_PROGRESS"));
        // The start form's latitude is sent with 8 decimals: 55.7601 becomes "55.76010000".
        assertEquals("55.76010000", field(stub.storedTask(1001).getJSONArray("start"), "latitude"));
        assertEquals("Визит в работе", text(activity, R.id.detailStatus));
    }

    @Test
    public void anSkuAnswerTypedInARowIsSavedAndReachesTheStandInWithTheCategorySave() throws Exception {
        offMain(() -> {
            loginAnna();
            // Starting the visit makes it editable, so the rows accept input.
            repository.queueStart(1001);
            // A stored absence reason that the row's list lacks stays as it is when the row is shown.
            SkuEntity milk = db.skuDao().get(1001, "101");
            milk.isMatch = false;
            milk.reason = "Нет поставки";
            repository.saveSku(milk);
        });
        TaskDetailActivity activity = openDairy();
        // Row 0 is "Кефир 1%", whose rule id is "102", as the facings check below shows.
        View row = ((RecyclerView) activity.findViewById(R.id.skuRecycler)).getChildAt(0);
        assertEquals("Кефир 1%", ((TextView) row.findViewById(R.id.skuTitle)).getText().toString());
        EditText facings = row.findViewById(R.id.facingsInput);
        facings.requestFocus();
        facings.setText("4");
        // The row saves its facings when the field loses focus, so the text is set while the field
        // has focus and focus is then cleared.
        facings.clearFocus();
        await(() -> "4".equals(read(() -> db.skuDao().get(1001, "102").facings)));
        // Showing the row with a reason missing from its list left the stored reason unchanged.
        assertEquals("Нет поставки", read(() -> db.skuDao().get(1001, "101").reason));
        View milk = ((RecyclerView) activity.findViewById(R.id.skuRecycler)).getChildAt(1);
        assertEquals("Молоко 2,5%", ((TextView) milk.findViewById(R.id.skuTitle)).getText().toString());
        ((Spinner) milk.findViewById(R.id.reasonSpinner)).setSelection(2);
        await(() -> "Продукт на приёмке".equals(read(() -> db.skuDao().get(1001, "101").reason)));
        activity.findViewById(R.id.finishCategoryButton).performClick();
        await(() -> "4".equals(serverSku("102").facings));
    }

    @Test
    public void finishingACategoryThenReopeningItSendsTheUnlock() throws Exception {
        offMain(() -> { loginAnna(); repository.queueStart(1001); });
        TaskDetailActivity activity = openDairy();
        TextView button = activity.findViewById(R.id.finishCategoryButton);
        button.performClick();
        // Finishing the category sets categoryFinished on the server's copy of the SKUs.
        await(() -> serverSku("102").categoryFinished);
        // The button switches to its reopen label only after the finish is confirmed, so the
        // second click sends the unlock.
        await(() -> button.getText().toString().equals(activity.getString(R.string.reopen_finished_category)));
        button.performClick();
        await(() -> !serverSku("102").categoryFinished);
    }

    @Test
    public void aDefectAnAssignmentCommentAndTheQualityChecksArriveInTheStandInReportAfterFinish() throws Exception {
        // Facings and a shelf photo are set up first, because the finish is refused without them.
        offMain(() -> { loginAnna(); repository.queueStart(1001); fillFacings(); addPhoto(); });
        TaskDetailActivity activity = openDairy();
        LinearLayout extras = activity.findViewById(R.id.extraContainer);
        // The comment field is the third of four extras; it is enabled once the visit shows as
        // editable.
        await(() -> extras.getChildCount() == 4 && extras.getChildAt(2).isEnabled());
        EditText comment = (EditText) extras.getChildAt(2);
        comment.requestFocus();
        comment.setText("Ценники выставлены");
        // The comment is saved when it loses focus, as the SKU fields are.
        comment.clearFocus();

        // The open shelf's defect action offers its three SKUs; the defect's photo is taken from the dialog.
        LinearLayout panel = activity.findViewById(R.id.categoryWorkPanel);
        // The defect action sits directly before the category's finish button in the work panel.
        TextView action = (TextView) panel.getChildAt(panel.indexOfChild(activity.findViewById(R.id.finishCategoryButton)) - 1);
        assertEquals(activity.getString(R.string.category_defect_action), action.getText().toString());
        action.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout content = (LinearLayout) shadowOf(dialog).getView();
        // The dialog's SKU spinner lists the three SKUs of the open dairy shelf.
        assertEquals(3, ((Spinner) content.getChildAt(1)).getAdapter().getCount());
        ((EditText) content.getChildAt(3)).setText("2 шт");
        // Child 4 confirms the defect, which adds its row and then starts the camera for the
        // defect's photo.
        content.getChildAt(4).performClick();
        LinearLayout defects = activity.findViewById(R.id.defectContainer);
        await(() -> defects.getChildCount() == 1 && shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera intent carries the target path in "path"; writing 3 bytes there takes the
        // place of the picture a camera app would save.
        Files.write(new File(camera.getStringExtra("path")).toPath(), new byte[]{1, 2, 3});
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // The returned result attaches the file's path to the stored defect.
        await(() -> !read(() -> db.defectDao().getForTask(1001).get(0).photoPath).isEmpty());

        activity.findViewById(R.id.isCleanCheck).performClick();
        EditText finalComment = activity.findViewById(R.id.finalCommentInput);
        finalComment.requestFocus();
        finalComment.setText("Всё в порядке");
        // The final comment is still focused when finish is clicked, and it still reaches the
        // report.
        activity.findViewById(R.id.finishButton).performClick();
        await(() -> serverStatus().equals("DONE"));
        // The finish report is stored as a list of form parts, each with a name and either a value
        // or a file size.
        JSONArray report = stub.storedTask(1001).getJSONArray("finish");
        assertEquals("on", field(report, "is_clean"));
        assertEquals("Всё в порядке", field(report, "final_comment"));
        assertEquals("Ценники выставлены", field(report, "extra_comment_801"));
        // The row key ties together the type, SKU, comment and photo fields of one defect.
        String row = field(report, "defect_row_key_dairy[]");
        assertEquals("Брак", field(report, "defect_type_dairy_" + row));
        assertEquals("Кефир 1%", field(report, "defect_sku_dairy_" + row));
        assertEquals("2 шт", field(report, "defect_comment_dairy_" + row));
        JSONObject photo = null;
        for (int i = 0; i < report.length(); i++) if (report.getJSONObject(i).getString("name").equals("defect_photo_dairy_" + row)) photo = report.getJSONObject(i);
        // The photo part's size of 3 matches the 3 bytes written for the camera result.
        assertEquals(3, photo.getInt("size"));
    }

    /**
     * Checks the two finish requirements in order, facings first and then the shelf photo, and
     * then a successful finish.
     */
    @Test
    public void finishingWithoutTheRequiredFacingsOrShelfPhotoIsRefusedAndWithThemTheStandInReportsDone() throws Exception {
        offMain(() -> { loginAnna(); repository.queueStart(1001); });
        TaskDetailActivity activity = open(1001);
        View finish = activity.findViewById(R.id.finishButton);
        // The button is enabled once the started visit has loaded.
        await(finish::isEnabled);
        finish.performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The refusal names every SKU of the task that has no facings, across both categories.
        assertEquals("Укажите фейсы: Кефир 1%, Молоко 2,5%, Творог 5%, Морс клюквенный, Сок яблочный",
                ShadowToast.getTextOfLatestToast());
        // A refused finish leaves the local status unchanged.
        assertEquals("IN_PROGRESS", read(() -> db.taskDao().get(1001).status));

        offMain(this::fillFacings);
        finish.performClick();
        // With facings set, the remaining requirement is the shelf photo.
        await(() -> "Сделайте фото полки".equals(ShadowToast.getTextOfLatestToast()));
        offMain(this::addPhoto);
        finish.performClick();
        await(() -> serverStatus().equals("DONE"));
        // After the finish is accepted the button stays disabled, so the visit cannot be finished
        // twice.
        await(() -> !finish.isEnabled());
    }

    /**
     * Checks that the visit summary lists a SKU's answer and its price change.
     */
    @Test
    public void theVisitSummaryShowsTheSkuChangesOfTheVisit() throws Exception {
        offMain(() -> {
            loginAnna();
            SkuEntity milk = db.skuDao().get(1001, "101");
            // 89.90 to 99.90 is a rise of 10.00 / 89.90 ≈ 11.1%, which the summary shows.
            milk.priceRegular = "99.90";
            repository.saveSku(milk);
        });
        TaskDetailActivity activity = open(1001);
        activity.findViewById(R.id.summaryButton).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String summary = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(summary, summary.contains("Молоко 2,5%\n+ В наличии · рег. 99.90 ₽\n"
                + "Регулярная цена увеличилась на 11.1%: 89.90 ₽ → 99.90 ₽"));
    }

    /**
     * Opens the visit screen with the task id in "task_id" and returns once the task has been
     * loaded and its title shown.
     */
    private TaskDetailActivity open(long taskId) throws Exception {
        TaskDetailActivity activity = Robolectric.buildActivity(TaskDetailActivity.class,
                new Intent(app, TaskDetailActivity.class).putExtra("task_id", taskId)).setup().get();
        await(() -> !text(activity, R.id.detailTitle).isEmpty());
        return activity;
    }

    /** Opens the first category of task 1001, dairy, once the visit shows as editable. */
    private TaskDetailActivity openDairy() throws Exception {
        TaskDetailActivity activity = open(1001);
        LinearLayout categories = activity.findViewById(R.id.categoryListContainer);
        // Two categories and an enabled finish button mean the visit has loaded as editable.
        await(() -> categories.getChildCount() == 2 && activity.findViewById(R.id.finishButton).isEnabled());
        categories.getChildAt(0).performClick();
        RecyclerView rows = activity.findViewById(R.id.skuRecycler);
        // The dairy shelf has three SKU rows.
        await(() -> rows.getChildCount() == 3);
        return activity;
    }

    /** A photo of the visit, which meets task 1001's first-photo requirement. */
    private void addPhoto() throws Exception {
        // The file must exist on disk, because the finish form sends its contents.
        File file = new File(app.getFilesDir(), "photos/1001.jpg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        PhotoEntity photo = new PhotoEntity();
        photo.taskId = 1001;
        photo.localPath = file.getPath();
        repository.savePhoto(photo);
    }

    /**
     * Sets facings to "2" on every SKU of task 1001, which meets the facings requirement of
     * finishing.
     */
    private void fillFacings() {
        for (SkuEntity sku : db.skuDao().getForTask(1001)) {
            sku.facings = "2";
            repository.saveSku(sku);
        }
    }

    /**
     * Fetches the server's copy of task 1001 and returns the SKU with the given rule id, failing
     * the test if there is none.
     */
    private SkuEntity serverSku(String ruleId) {
        for (SkuEntity sku : read(() -> repository.fetchServerTask(1001)).skus) if (sku.ruleId.equals(ruleId)) return sku;
        throw new AssertionError("no SKU " + ruleId);
    }

    /**
     * Returns the value of the first form part with the given name, or fails and prints the whole
     * form.
     */
    private static String field(JSONArray form, String name) throws Exception {
        for (int i = 0; i < form.length(); i++) {
            JSONObject part = form.getJSONObject(i);
            if (part.getString("name").equals(name)) return part.optString("value");
        }
        throw new AssertionError("no field " + name + " in " + form);
    }

    private static String text(TaskDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Room refuses the main thread, and so does the app's HTTP client. */
    @SuppressWarnings("unchecked")
    private static <T> T read(Callable<T> query) {
        // A one-element array carries the query's result out of the lambda that offMain runs.
        Object[] result = new Object[1];
        try {
            offMain(() -> result[0] = query.call());
        } catch (Exception e) {
            // A failed query becomes an AssertionError, so callers need no throws clause inside
            // await conditions.
            throw new AssertionError(e);
        }
        return (T) result[0];
    }

    private String serverStatus() {
        return read(() -> stub.storedTask(1001).getString("status"));
    }
}
