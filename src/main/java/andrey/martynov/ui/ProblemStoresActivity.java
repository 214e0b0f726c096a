/*
 * Lists products long absent from stores and lets the user answer why, switching between open
 * items and answered ones. load fetches the list for the current mode on the io executor. It then
 * swaps in the reasons list and rebuilds the cards on the UI thread. Each open card posts a reason
 * and comment, and reloads the list on success. showAnswered is the shared state: switchMode sets
 * it, load captures it, and a reply for a mode no longer shown is dropped. Bottom navigation opens
 * other sections and finishes this screen.
 */
package andrey.martynov.ui;

import andrey.martynov.MerchApplication;
import andrey.martynov.R;
import andrey.martynov.net.PwaHttpClient;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemStoresActivity extends AppCompatActivity {
    /**
     * Holds a placeholder prompt at index 0 followed by the server's reasons. Every open card's
     * spinner adapter reads this list, so it is changed only on the UI thread and right before
     * render.
     */
    private final List<String> reasons = new ArrayList<>();
    private MerchApplication app;
    private LinearLayout container;
    private Button openButton;
    private Button answeredButton;
    /**
     * False shows open items, true shows answered ones; it starts false, which is why onCreate
     * disables the open button.
     */
    private boolean showAnswered;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_problem_stores);
        app = (MerchApplication) getApplication();
        container = findViewById(R.id.problemStoresContainer);
        openButton = findViewById(R.id.problemOpenButton);
        answeredButton = findViewById(R.id.problemAnsweredButton);
        openButton.setOnClickListener(v -> switchMode(false));
        answeredButton.setOnClickListener(v -> switchMode(true));
        BottomNavigationView nav = findViewById(R.id.bottomNavigation);
        nav.setSelectedItemId(R.id.nav_problems);
        nav.setOnItemSelectedListener(item -> {
            if (item.getItemId() == R.id.nav_routes) { open(TaskListActivity.class); return true; }
            if (item.getItemId() == R.id.nav_chat) { open(ChatActivity.class); return true; }
            if (item.getItemId() == R.id.nav_summary) { open(SummaryReportActivity.class); return true; }
            // Reselecting the current tab is reported as handled without navigating; any other id
            // returns false.
            return item.getItemId() == R.id.nav_problems;
        });
        openButton.setEnabled(false);
        load();
    }

    private void open(Class<?> destination) {
        // CLEAR_TOP brings back an existing instance of the destination and drops the screens
        // above it; finish removes this screen so switching tabs does not stack activities.
        startActivity(new Intent(this, destination).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    private void load() {
        // The loading text replaces whatever was shown, including cards or an error.
        container.removeAllViews();
        container.addView(text(showAnswered ? "Загружаю ваши ответы…" : "Загружаю товары без ответа…", 14, false));
        // A copy of the mode at request time, used for the query and for the staleness check in
        // the callback.
        boolean answered = showAnswered;
        app.io().execute(() -> {
            try {
                PwaHttpClient.Response response = app.httpClient().get("/api/mobile/problem-stores?status=" + (answered ? "answered" : "open"));
                // A non-200 reply becomes an exception carrying the server's error text, so it
                // reaches the catch and shows the retry view.
                if (response.code != 200) throw new IllegalStateException(apiError(response.body));
                JSONObject json = new JSONObject(response.body);
                JSONArray reasonsJson = json.optJSONArray("reasons");
                List<String> loaded = new ArrayList<>();
                // This placeholder must stay at index 0, because save treats position 0 as no
                // reason chosen.
                loaded.add("Причина длительного отсутствия…");
                if (reasonsJson != null) for (int i = 0; i < reasonsJson.length(); i++) loaded.add(reasonsJson.getString(i));
                JSONArray problems = json.optJSONArray("problems");
                // The list and the reasons the cards' spinners read are set on the UI thread; a
                // missing "problems" array arrives as null and shows the empty-state text. A reply
                // for a mode left meanwhile is dropped, as the newer load draws the list.
                runOnUiThread(() -> {
                    if (answered != showAnswered) return;
                    reasons.clear();
                    reasons.addAll(loaded);
                    render(problems);
                });
            } catch (Exception e) {
                runOnUiThread(() -> showError("Не удалось загрузить данные. Проверьте интернет и повторите.\n" + messageOf(e)));
            }
        });
    }

    private void render(JSONArray problems) {
        container.removeAllViews();
        // Both a null and an empty array show a message worded for the current mode.
        if (problems == null || problems.length() == 0) {
            container.addView(text(showAnswered ? "Вы ещё не отвечали на длительное отсутствие товара." : "Ответов не требуется. Новые позиции появятся здесь после 14 дней отсутствия.", 15, false));
            return;
        }
        for (int i = 0; i < problems.length(); i++) {
            // A malformed entry is replaced by a one-line notice, and the remaining entries still
            // render.
            try { container.addView(card(problems.getJSONObject(i))); }
            catch (Exception e) { container.addView(text("Не удалось показать одну запись.", 13, false)); }
        }
    }

    private View card(JSONObject row) {
        MaterialCardView card = new MaterialCardView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(12));
        card.setLayoutParams(params);
        card.setCardBackgroundColor(Color.WHITE);
        card.setStrokeColor(0xffb73b32);
        card.setStrokeWidth(dp(2));
        card.setRadius(dp(16));
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.addView(box);
        // optString yields an empty string for a missing key, so absent fields show blank text
        // instead of failing the card.
        box.addView(text(row.optString("network") + " · " + row.optString("address"), 16, true));
        box.addView(text(row.optString("title"), 15, true));
        box.addView(text("Нет с " + displayDate(row.optString("absent_since")) + " · " + row.optInt("days_absent") + " дней", 13, false));
        box.addView(text("Причина OOS: " + row.optString("absence_reason"), 12, false));
        // In answered mode, or for a row flagged answered, the card shows the saved answer
        // read-only and returns before any edit controls are added.
        if (showAnswered || row.optBoolean("answered")) {
            box.addView(text("Ваш ответ: " + row.optString("problem_reason"), 13, true));
            box.addView(text(row.optString("problem_comment"), 13, false));
            box.addView(text("Сохранено: " + displayDateTime(row.optString("reported_at")), 12, false));
            return card;
        }
        Spinner reason = new Spinner(this);
        reason.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, reasons));
        box.addView(reason);
        String existing = row.optString("problem_reason", "");
        // indexOf gives -1 when the saved reason is empty or not in the list, and max turns that
        // into the placeholder at 0.
        reason.setSelection(Math.max(0, reasons.indexOf(existing)));
        EditText comment = new EditText(this);
        comment.setHint("Почему проблема не решена и что уже сделано *");
        comment.setMinLines(3);
        comment.setMaxLines(6);
        comment.setText(row.optString("problem_comment", ""));
        box.addView(comment);
        Button save = new Button(this);
        save.setText("Сохранить комментарий");
        box.addView(save);
        TextView status = text("", 12, false);
        box.addView(status);
        // optLong returns 0 when audit_id is missing, and that value goes into the post path.
        long auditId = row.optLong("audit_id");
        save.setOnClickListener(v -> {
            // Position 0 is the placeholder prompt, not a real reason
            String selectedReason = reason.getSelectedItemPosition() <= 0 ? "" : String.valueOf(reason.getSelectedItem());
            String text = comment.getText().toString().trim();
            // A reason is required, and the trimmed comment must be at least 5 characters, so "
            // abcd  " trims to 4 and is rejected.
            if (selectedReason.isEmpty()) { status.setText("Выберите причину."); status.setTextColor(Color.RED); return; }
            if (text.length() < 5) { status.setText("Комментарий должен содержать не менее 5 символов."); status.setTextColor(Color.RED); return; }
            // The button stays disabled while the post runs so it cannot be sent twice; only a
            // failure enables it again.
            save.setEnabled(false);
            status.setText("Сохраняю…");
            app.io().execute(() -> {
                try {
                    PwaHttpClient.Response response = app.httpClient().postForm("/api/mobile/problem-stores/" + auditId,
                            PwaHttpClient.fields("reason", selectedReason, "comment", text));
                    if (response.code != 200) throw new IllegalStateException(apiError(response.body));
                    // The reload fetches the current mode again and rebuilds every card, this one
                    // included.
                    runOnUiThread(() -> { Toast.makeText(this, "Ответ сохранён", Toast.LENGTH_SHORT).show(); load(); });
                } catch (Exception e) {
                    runOnUiThread(() -> { status.setText("Не сохранено: " + messageOf(e)); status.setTextColor(Color.RED); save.setEnabled(true); });
                }
            });
        });
        return card;
    }

    /**
     * The button for the mode now shown is disabled and the other enabled, so each click actually
     * changes mode before reloading.
     */
    private void switchMode(boolean answered) {
        showAnswered = answered;
        openButton.setEnabled(answered);
        answeredButton.setEnabled(!answered);
        load();
    }

    private void showError(String message) {
        container.removeAllViews();
        container.addView(text(message, 14, false));
        Button retry = new Button(this);
        retry.setText("Повторить");
        // Retry reloads with whatever mode is current at click time.
        retry.setOnClickListener(v -> load());
        container.addView(retry);
    }

    private TextView text(String value, int sp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        if (bold) view.setTypeface(view.getTypeface(), Typeface.BOLD);
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    /**
     * Rounds the density-scaled value to whole pixels; 12dp at density 2.75 gives 33.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private static String displayDate(String iso) {
        // Expects a year-month-day prefix: characters 8–9 become the day, 5–6 the month and 0–3
        // the year, joined with dots. Null or shorter input is returned unchanged.
        if (iso == null || iso.length() < 10) return iso;
        return iso.substring(8, 10) + "." + iso.substring(5, 7) + "." + iso.substring(0, 4);
    }
    private static String displayDateTime(String iso) {
        if (iso == null || iso.length() < 10) return "—";
        String date = displayDate(iso);
        // The time is taken from characters 11–15 when the string has at least 16 characters;
        // otherwise only the date is shown, and null or short input gives a dash.
        return iso.length() >= 16 ? date + " " + iso.substring(11, 16) : date;
    }

    /**
     * Falls back to the exception's simple class name when it carries no message.
     */
    private static String messageOf(Exception error) { return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage(); }
    /**
     * Uses the body's "error" field, or a fixed server-error text when the field is missing or the
     * body is not JSON.
     */
    private static String apiError(String body) { try { return new JSONObject(body).optString("error", "Ошибка сервера"); } catch (Exception ignored) { return "Ошибка сервера"; } }
}
