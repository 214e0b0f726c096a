/*
 * Shows a chat with one chosen coworker: loadUsers fills the spinner off the main thread, and
 * picking a peer calls loadMessages, which fetches that conversation on the io executor and
 * redraws it as bubbles in render. While the screen is resumed, the poll runnable on the
 * main-thread handler reloads the conversation every 10 s. send and copyAttachment also run their
 * work on the io executor and post UI changes back with runOnUiThread. A picked file is first
 * copied into the cache directory, and send uploads that copy.
 */
package andrey.martynov.ui;

import andrey.martynov.MerchApplication;
import andrey.martynov.R;
import andrey.martynov.net.MerchRepository;
import andrey.martynov.net.ServerConfig;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ChatActivity extends AppCompatActivity {
    /**
     * Holds the same items as the spinner adapter, so a spinner position indexes straight into
     * this list in selectedUser.
     */
    private final List<MerchRepository.ChatUser> users = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only this one Runnable instance is ever queued, so removeCallbacks(poll) cancels any pending
     * reload.
     */
    private final Runnable poll = this::loadMessages;
    private MerchApplication app;
    private Spinner usersSpinner;
    private LinearLayout messages;
    private ScrollView scroll;
    private EditText input;
    private TextView attachmentName;
    /**
     * The cache copy made by copyAttachment, set on the io thread and read by send; null means
     * nothing is attached.
     */
    private File attachment;
    /**
     * Id of the last peer shown or written to, used by loadUsers to restore the selection when the
     * spinner has none.
     */
    private long lastPeerId;
    private ActivityResultLauncher<String[]> picker;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_chat);
        app = (MerchApplication) getApplication();
        usersSpinner = findViewById(R.id.chatUserSpinner);
        messages = findViewById(R.id.chatMessages);
        scroll = findViewById(R.id.chatScroll);
        input = findViewById(R.id.chatInput);
        attachmentName = findViewById(R.id.chatAttachmentName);
        // The uri is null when the picker is dismissed, and then nothing is copied.
        picker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> { if (uri != null) copyAttachment(uri); });
        findViewById(R.id.chatAttachButton).setOnClickListener(v -> picker.launch(new String[]{"*/*"}));
        // Tapping the attachment label removes the chosen file
        attachmentName.setOnClickListener(v -> { attachment = null; attachmentName.setText(""); });
        findViewById(R.id.chatSendButton).setOnClickListener(v -> send());
        usersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Each selection change reloads the conversation at once and resets the poll timer.
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { loadMessages(); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        BottomNavigationView bottomNav = findViewById(R.id.bottomNavigation);
        bottomNav.setSelectedItemId(R.id.nav_chat);
        bottomNav.setOnItemSelectedListener(item -> {
            if (item.getItemId() == R.id.nav_routes) {
                // CLEAR_TOP returns to an existing task list below this screen, and finish() keeps the
                // chat off the back stack.
                startActivity(new Intent(this, TaskListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish(); return true;
            }
            if (item.getItemId() == R.id.nav_summary) { startActivity(new Intent(this, SummaryReportActivity.class)); finish(); return true; }
            if (item.getItemId() == R.id.nav_problems) { startActivity(new Intent(this, ProblemStoresActivity.class)); finish(); return true; }
            // Returning true only for the chat item keeps it highlighted; any other unknown item
            // is refused.
            return item.getItemId() == R.id.nav_chat;
        });
        loadUsers();
    }

    /**
     * The first poll fires 8 s after resuming; each load after it re-arms itself at 10 s.
     */
    @Override protected void onResume() { super.onResume(); handler.postDelayed(poll, 8000); }
    /**
     * Removing the queued poll stops the polling loop while paused.
     */
    @Override protected void onPause() { handler.removeCallbacks(poll); super.onPause(); }

    private void loadUsers() {
        MerchRepository.ChatUser current = selectedUser();
        // Reads the selection before the list is replaced, so the same peer can be picked again by
        // id afterwards.
        long preferred = current == null ? lastPeerId : current.id;
        app.io().execute(() -> {
            try {
                List<MerchRepository.ChatUser> loaded = app.repository().loadChatUsers();
                runOnUiThread(() -> {
                    users.clear(); users.addAll(loaded);
                    // ArrayAdapter labels each row with the ChatUser's toString().
                    usersSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, users));
                    // With no users, no conversation is loaded, so polling only starts again from
                    // onResume.
                    if (users.isEmpty()) { Toast.makeText(this, "Нет доступных сотрудников", Toast.LENGTH_LONG).show(); return; }
                    // Keep the previously chosen peer selected, falling back to the first one
                    int position = 0;
                    for (int i = 0; i < users.size(); i++) if (users.get(i).id == preferred) { position = i; break; }
                    usersSpinner.setSelection(position, false);
                    lastPeerId = users.get(position).id;
                    loadMessages();
                });
            } catch (Exception error) { showError(error); }
        });
    }

    private MerchRepository.ChatUser selectedUser() {
        int position = usersSpinner.getSelectedItemPosition();
        // getSelectedItemPosition returns -1 when nothing is selected, which maps to null here.
        return position >= 0 && position < users.size() ? users.get(position) : null;
    }

    private void loadMessages() {
        // Drops any pending poll before scheduling a new one, so at most one poll stays queued;
        // the finally block re-arms it 10 s after each load, whether it succeeded or failed, while
        // the screen is resumed.
        handler.removeCallbacks(poll);
        MerchRepository.ChatUser peer = selectedUser();
        // With no peer there is nothing to fetch, but the poll is still re-armed so a later
        // selection gets picked up.
        if (peer == null) { handler.postDelayed(poll, 10000); return; }
        app.io().execute(() -> {
            try {
                List<MerchRepository.ChatMessage> loaded = app.repository().loadChatMessages(peer.id, 0);
                runOnUiThread(() -> render(peer, loaded));
            } catch (Exception error) { showError(error); }
            // On the main thread, so that the check and the post cannot straddle onPause.
            finally { handler.post(() -> { if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) handler.postDelayed(poll, 10000); }); }
        });
    }

    /**
     * Clears and rebuilds the whole list on each call, so every poll redraws all messages.
     */
    private void render(MerchRepository.ChatUser peer, List<MerchRepository.ChatMessage> rows) {
        messages.removeAllViews();
        lastPeerId = peer.id;
        if (rows.isEmpty()) messages.addView(textView("Сообщений пока нет. Напишите первым.", false));
        String myId = app.sessionStore().getProfileId();
        for (MerchRepository.ChatMessage row : rows) {
            // Sender ids are compared as strings with the stored profile id; if that id is null,
            // no message counts as mine.
            boolean mine = String.valueOf(row.senderId).equals(myId);
            LinearLayout bubble = new LinearLayout(this); bubble.setOrientation(LinearLayout.VERTICAL);
            bubble.setPadding(dp(12), dp(9), dp(12), dp(9));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.gravity = mine ? Gravity.END : Gravity.START;
            // A 45 dp margin on the far side keeps own bubbles away from the left edge and the
            // peer's away from the right.
            params.setMargins(mine ? dp(45) : 0, dp(4), mine ? 0 : dp(45), dp(4));
            bubble.setLayoutParams(params);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(mine ? Color.parseColor("#DCF8C6") : Color.WHITE);
            drawable.setCornerRadius(dp(16));
            drawable.setStroke(dp(1), Color.parseColor("#E5DDD5"));
            bubble.setBackground(drawable);
            // The header reads the sender, then the time, for example "Вы · 05.03 14:30".
            TextView meta = textView((mine ? "Вы" : peer.name) + displayTime(row.createdAt), true);
            meta.setTextSize(11); meta.setTextColor(getColor(R.color.text_secondary)); bubble.addView(meta);
            // Skips empty text and the literal text "null", so file-only messages show just the
            // attachment link.
            if (!row.text.isEmpty() && !"null".equalsIgnoreCase(row.text)) bubble.addView(textView(row.text, false));
            if (!row.fileUrl.isEmpty()) {
                TextView file = textView("Вложение: " + (row.originalName.isEmpty() ? "открыть файл" : row.originalName), true);
                file.setTextColor(getColor(R.color.accent_warm_dark)); file.setPadding(0, dp(5), 0, 0);
                file.setOnClickListener(view -> openUrl(row.fileUrl)); bubble.addView(file);
            }
            messages.addView(bubble);
        }
        // Posting waits until the new views are laid out, so the scroll reaches the real bottom.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    private void send() {
        MerchRepository.ChatUser peer = selectedUser(); if (peer == null) return;
        String text = input.getText().toString().trim();
        if (text.isEmpty() && attachment == null) { Toast.makeText(this, "Введите сообщение или выберите файл", Toast.LENGTH_SHORT).show(); return; }
        // The button stays disabled until the request ends, which blocks double sends. Capturing
        // the file keeps a file picked meanwhile out of this message.
        findViewById(R.id.chatSendButton).setEnabled(false); File copy = attachment; lastPeerId = peer.id;
        if (copy != null) attachmentName.setText("Отправляю " + copy.getName() + "…");
        app.io().execute(() -> {
            try {
                app.repository().sendChatMessage(peer.id, text, copy);
                // Only on success are the typed text and the attachment cleared, then the
                // conversation is reloaded to show the new message.
                runOnUiThread(() -> { input.setText(""); attachment = null; attachmentName.setText(""); findViewById(R.id.chatSendButton).setEnabled(true); loadMessages(); });
            } catch (Exception error) { runOnUiThread(() -> findViewById(R.id.chatSendButton).setEnabled(true)); showError(error); }
        });
    }

    private void copyAttachment(Uri uri) {
        app.io().execute(() -> {
            try {
                // Used when the provider returns no row or no display-name column.
                String name = "attachment.bin";
                try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (index >= 0) name = cursor.getString(index);
                    }
                }
                // Every character other than a digit, a Latin or Cyrillic letter, a dot, an
                // underscore or a hyphen becomes an underscore, for example "my file(1).pdf"
                // becomes "my_file_1_.pdf".
                name = name.replaceAll("[^0-9A-Za-zА-Яа-яЁё._-]", "_");
                // The millisecond prefix gives a different cache file name when the same file is
                // picked twice.
                File target = new File(getCacheDir(), System.currentTimeMillis() + "_" + name);
                try (InputStream source = getContentResolver().openInputStream(uri); FileOutputStream output = new FileOutputStream(target)) {
                    byte[] buffer = new byte[65536]; int read;
                    while (source != null && (read = source.read(buffer)) != -1) output.write(buffer, 0, read);
                }
                if (target.length() <= 0) throw new IllegalStateException("Выбранный файл пустой");
                // The limit is 48 × 1024 × 1024 = 50,331,648 bytes; a larger copy is deleted
                // before the error is shown.
                if (target.length() > 48L * 1024L * 1024L) { target.delete(); throw new IllegalStateException("Файл больше 48 МБ. Выберите файл меньшего размера"); }
                // Set only after both checks pass, so a rejected file never becomes the
                // attachment.
                attachment = target; String finalName = name; long size = target.length();
                runOnUiThread(() -> attachmentName.setText("Выбран: " + finalName + " · " + formatSize(size) + " · нажмите, чтобы убрать"));
            } catch (Exception error) { showError(error); }
        });
    }

    private void openUrl(String url) {
        // Relative paths are resolved against the configured server
        if (!url.startsWith("http")) url = ServerConfig.getBaseUrl(this) + (url.startsWith("/") ? url : "/" + url);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private TextView textView(String text, boolean bold) {
        TextView view = new TextView(this); view.setText(text); view.setTextSize(14);
        view.setTextColor(getColor(R.color.text_primary)); if (bold) view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD); return view;
    }

    /**
     * Converts dp to pixels with the screen density, for example 12 dp at density 2.0 gives 24 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private static String formatSize(long bytes) {
        // From 1 MiB up, one decimal place is shown: 1,572,864 bytes gives "1.5 МБ". Below that,
        // whole KB are rounded down with a floor of 1, so 500 bytes gives "1 КБ".
        if (bytes >= 1024L * 1024L) return String.format(java.util.Locale.ROOT, "%.1f МБ", bytes / (1024.0 * 1024.0));
        return Math.max(1L, bytes / 1024L) + " КБ";
    }
    // Turns a "yyyy-MM-dd HH:mm..." timestamp into " · dd.MM HH:mm"
    private static String displayTime(String value) { if (value == null || value.length() < 16) return ""; return " · " + value.substring(8, 10) + "." + value.substring(5, 7) + " " + value.substring(11, 16); }
    /**
     * Can be called from any thread, since the toast is always posted to the UI thread; a null
     * message falls back to a generic connection error.
     */
    private void showError(Exception error) { runOnUiThread(() -> Toast.makeText(this, error.getMessage() == null ? "Ошибка связи" : error.getMessage(), Toast.LENGTH_LONG).show()); }
}
