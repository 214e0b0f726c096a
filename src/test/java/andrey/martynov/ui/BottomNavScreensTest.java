package andrey.martynov.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import andrey.martynov.R;
import andrey.martynov.data.DefectEntity;
import andrey.martynov.data.SkuEntity;
import andrey.martynov.net.ServerConfig;
import andrey.martynov.net.StandInTestBase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.card.MaterialCardView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Chat, problem stores and the summary report, each started as Android starts it, against the stand-in. */
public class BottomNavScreensTest extends StandInTestBase {
    /**
     * Covers the chat end to end: polling for messages from others, sending text, sending a picked
     * document, opening the stored file, and stopping polling while the screen is paused.
     */
    @Test
    public void aMessageAndAFileSentToAPersonAreStoredByTheStandInAndShownInTheThread() throws Exception {
        offMain(this::loginAnna);
        // setup() runs create, start and resume, so the first thread load is already queued when
        // this returns.
        ActivityController<ChatActivity> shown = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity chat = shown.get();
        LinearLayout thread = chat.findViewById(R.id.chatMessages);
        // The first person of the staff list is chosen, and the thread shows what the stand-in holds.
        await(() -> screenText(thread).contains("Добрый день! Не забудьте фото первой полки."));

        // Written from another device: the thread refreshes itself within 10 s.
        offMain(() -> repository.sendChatMessage(2, "Фото полки отправлю после обеда", null));
        app.io().submit(() -> { }).get(); // each load schedules the next one when it ends
        // Advancing the main looper's clock by 10 s fires the next poll that the finished load
        // scheduled, so the message sent through the repository is fetched without any user
        // action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> screenText(thread).contains("Фото полки отправлю после обеда"));

        ((EditText) chat.findViewById(R.id.chatInput)).setText("Ценники обновлены");
        chat.findViewById(R.id.chatSendButton).performClick();
        // The thread is re-read from the stand-in after the send.
        await(() -> screenText(thread).contains("Вы · ") && screenText(thread).contains("Ценники обновлены"));

        // The picker hands back a document of a content provider; its name comes from the provider's query.
        File shelf = new File(app.getFilesDir(), "photos/полка 1.jpg");
        // The photos directory may not exist yet, and Files.write would fail without its parent.
        shelf.getParentFile().mkdirs();
        byte[] bytes = "снимок полки".getBytes(StandardCharsets.UTF_8);
        Files.write(shelf.toPath(), bytes);
        // The authority must match a FileProvider declared in the manifest, or getUriForFile
        // throws IllegalArgumentException.
        Uri document = FileProvider.getUriForFile(app, "andrey.martynov.files", shelf);
        // Robolectric opens provider files only with java.io opened to it; the content is given directly.
        shadowOf(app.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(bytes));
        // Attaching starts the document picker for a result instead of reading files directly.
        chat.findViewById(R.id.chatAttachButton).performClick();
        ShadowActivity shadow = shadowOf(chat);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Returning RESULT_OK with the document's Uri takes the same path that a real picker's
        // answer takes in the activity's result handling.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));
        TextView attachment = chat.findViewById(R.id.chatAttachmentName);
        // The label carries the provider's display name with its space replaced: "полка 1.jpg" is
        // shown as "полка_1.jpg".
        await(() -> attachment.getText().toString().startsWith("Выбран: полка_1.jpg"));
        chat.findViewById(R.id.chatSendButton).performClick();
        await(() -> screenText(thread).contains("Вложение: полка_1.jpg"));
        // A successful send clears the pending attachment, so the next message goes out without
        // it.
        assertEquals("", attachment.getText().toString());

        // Opening it gives the stand-in's absolute address, which serves the file back without a session.
        find(thread, textStarts("Вложение: полка_1.jpg")).performClick();
        String url = shadow.getNextStartedActivity().getDataString();
        assertTrue(url, url.startsWith(ServerConfig.getBaseUrl(app) + "/media/"));
        // The download is network I/O, which Android refuses on the main thread.
        offMain(() -> {
            // The served bytes must equal the ones written into the provider's file, which shows
            // the upload kept the content unchanged.
            try (InputStream in = new URL(url).openStream()) { assertArrayEquals(bytes, in.readAllBytes()); }
        });

        // Hidden while the thread reloads after a send, the screen stops polling until it is shown again.
        ((EditText) chat.findViewById(R.id.chatInput)).setText("Буду в 15:00");
        // This send triggers a reload of the thread, and the pause below has to land while that
        // reload is in flight.
        chat.findViewById(R.id.chatSendButton).performClick();
        // Barrier so the post-send reload is running on the io executor before the screen is
        // paused.
        app.io().submit(() -> { }).get();
        // Pausing is the point where the screen must stop scheduling further polls.
        shown.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // The second barrier and idle let the reload finish and deliver its result even though the
        // screen is paused; any poll it would schedule is what the assertion below rules out.
        app.io().submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        offMain(() -> repository.sendChatMessage(2, "Жду ответа", null));
        // 10 s is the poll interval used above, so a poll still scheduled would fire here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        app.io().submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        // The message being absent proves that no load ran during the pause.
        assertFalse(screenText(thread).contains("Жду ответа"));
        shown.resume();
        // After resume, 8 s of looper time plus the await are enough for the restarted loading to
        // fetch the message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        await(() -> screenText(thread).contains("Жду ответа"));
    }

    /**
     * Checks the local five-character rule for an answer's comment and the move of an answered
     * store from the open list to the answered list.
     */
    @Test
    public void aProblemStoreAnswerNeedsAFiveCharacterCommentAndThenMovesToTheAnsweredList() throws Exception {
        offMain(this::loginAnna);
        ProblemStoresActivity screen = Robolectric.buildActivity(ProblemStoresActivity.class).setup().get();
        LinearLayout list = screen.findViewById(R.id.problemStoresContainer);
        await(() -> screenText(list).contains("Творог 5%") && screenText(list).contains("Орешки солёные"));

        // The product title's parent is the store's box, which holds the reason spinner, the
        // comment field, the save button and the status line.
        ViewGroup box = (ViewGroup) find(list, textStarts("Творог 5%")).getParent();
        Spinner reason = (Spinner) find(box, view -> view instanceof Spinner);
        EditText comment = (EditText) find(box, view -> view instanceof EditText);
        Button save = (Button) find(box, view -> view instanceof Button);
        // The status message is the box's last child.
        TextView status = (TextView) box.getChildAt(box.getChildCount() - 1);
        // Position 1 is the reason that later shows in the answered list as "Нет остатка на
        // складе".
        reason.setSelection(1);
        // "Нет" has 3 characters, below the minimum of 5, so saving is refused on screen.
        comment.setText("Нет");
        save.performClick();
        // The refusal is set synchronously by the click, which is why no await is needed before
        // this check.
        assertEquals("Комментарий должен содержать не менее 5 символов.", status.getText().toString());

        comment.setText("Склад обещал поставку в пятницу");
        save.performClick();
        // Once the answer is accepted, only the answered store leaves the open list, and the other
        // stays.
        await(() -> !screenText(list).contains("Творог 5%") && screenText(list).contains("Орешки солёные"));
        screen.findViewById(R.id.problemAnsweredButton).performClick();
        await(() -> screenText(list).contains("Творог 5%"));
        // The answered list shows the reason chosen at position 1 together with the comment that
        // was sent.
        assertTrue(screenText(list).contains("Ваш ответ: Нет остатка на складе"));
        assertTrue(screenText(list).contains("Склад обещал поставку в пятницу"));
        // The answered list leaves out stores that have no answer.
        assertFalse(screenText(list).contains("Орешки солёные"));
    }

    /**
     * Checks that the summary is rebuilt on resume after a visit is finished through the
     * repository, and that a visit's row opens the visit screen.
     */
    @Test
    public void theSummaryCountsAVisitFinishedThroughTheRepositoryOnReturnAndItsRowOpensIt() throws Exception {
        offMain(this::loginAnna);
        // The controller is kept so the test can later pause and resume the same instance.
        ActivityController<SummaryReportActivity> controller = Robolectric.buildActivity(SummaryReportActivity.class).setup();
        LinearLayout report = controller.get().findViewById(R.id.summaryReportContainer);
        // Today's route of the stand-in: two visits, none done.
        await(() -> report.getChildCount() == 4);
        // Child 1 is the counter block, each count followed by its label: 2 tasks today and
        // nothing finished, in progress or changed.
        assertEquals("2\nЗаданий\n0\nЗавершено\n0\nВ работе\n0\nС изменениями\n", screenText(report.getChildAt(1)));

        // Room and the repository refuse the main thread, so the whole visit is played out off it.
        offMain(() -> {
            repository.queueStart(1001);
            SkuEntity milk = db.skuDao().get(1001, "101");
            // The regular price goes from 89.90 to 92.50, a rise of 2.60 / 89.90 ≈ 2.9%, which the
            // row shows below.
            milk.priceRegular = "92.50";
            repository.saveSku(milk);
            DefectEntity defect = new DefectEntity();
            defect.taskId = 1001;
            defect.defectType = "Просрочка";
            defect.skuName = "Кефир 1%";
            defect.comment = "3 шт";
            // The defect is written straight to its DAO so that it belongs to task 1001 in the
            // report.
            db.defectDao().upsert(defect);
            // Start followed by finish leaves the task finished and not in progress, which the
            // counters below reflect.
            repository.queueFinish(1001);
        });
        // Back from the visit screen, the report is built again.
        controller.pause().resume();
        await(() -> screenText(report).contains("Завершён"));
        // After the pause and resume: 1 finished, 0 in progress because the start was followed by
        // a finish, and 1 with changes from the price edit.
        assertEquals("2\nЗаданий\n1\nЗавершено\n0\nВ работе\n1\nС изменениями\n", screenText(report.getChildAt(1)));
        // The store name is found as a text view, and the loop below climbs to the card that
        // carries the row's click handler.
        View row = find(report, textStarts("Пятёрочка №12"));
        while (!(row instanceof MaterialCardView)) row = (View) row.getParent();
        String visit = screenText(row);
        // Only queueFinish was called in this test, and the row shows the visit as finished but
        // not yet sent.
        assertTrue(visit, visit.contains("Завершён · ожидает отправки"));
        assertTrue(visit, visit.contains("Регулярная цена увеличилась на 2.9%: 89.90 ₽ → 92.50 ₽"));
        assertTrue(visit, visit.contains("• Просрочка · Кефир 1% · 3 шт"));
        // The row's click opens the visit screen with the task's id as the extra "task_id".
        row.performClick();
        Intent open = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1001L, open.getLongExtra("task_id", 0));
    }
}
