/*
 * Fills a profile spinner from the server, or from the local profile table, in a background task
 * on app.io(). It then logs in with the chosen profile and password and opens TaskListActivity.
 * Each background task hands its result back through runOnUiThread, and setBusy wraps each one so
 * login and refresh stay disabled while it runs. Offline, a profile id already in the session
 * store lets the login button open the stored route without a password. Saving a new server
 * address through ServerConfig reloads the list.
 */
package andrey.martynov.ui;

import andrey.martynov.MerchApplication;
import andrey.martynov.R;
import andrey.martynov.data.ProfileEntity;
import andrey.martynov.net.MerchRepository;
import andrey.martynov.net.ServerConfig;
import andrey.martynov.util.NetworkUtils;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/** Chooses a merchandiser profile and logs in; the route is downloaded before the route screen opens. */
public class LoginActivity extends AppCompatActivity {
    private MerchApplication app;
    private Spinner profileSpinner;
    private EditText passwordInput;
    private Button loginButton;
    private Button refreshButton;
    private ProgressBar progress;
    private TextView serviceStatus;
    private TextView status;
    /**
     * This list backs the adapter. showProfiles replaces its contents in place and notifies, so
     * the same list object must stay in use.
     */
    private final List<ProfileEntity> profiles = new ArrayList<>();
    private ArrayAdapter<ProfileEntity> profileAdapter;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_login);
        AuthUi.applyInsets(this, findViewById(R.id.authRoot));
        app = (MerchApplication) getApplication();
        profileSpinner = findViewById(R.id.profileSpinner);
        passwordInput = findViewById(R.id.passwordInput);
        loginButton = findViewById(R.id.loginButton);
        refreshButton = findViewById(R.id.refreshProfilesButton);
        progress = findViewById(R.id.progressBar);
        serviceStatus = findViewById(R.id.serviceStatus);
        status = findViewById(R.id.loginStatus);
        profileAdapter = new ArrayAdapter<>(this, R.layout.auth_profile_item, profiles);
        profileAdapter.setDropDownViewResource(R.layout.auth_profile_item);
        profileSpinner.setAdapter(profileAdapter);
        loginButton.setOnClickListener(v -> login());
        refreshButton.setOnClickListener(v -> loadProfiles());
        findViewById(R.id.connectionSettingsButton).setOnClickListener(v -> showConnectionSettings());
        View helpPanel = findViewById(R.id.loginHelpPanel);
        findViewById(R.id.loginHelpToggle).setOnClickListener(v -> helpPanel.setVisibility(helpPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        loadProfiles();
    }

    private boolean hasSavedProfile() { return !app.sessionStore().getProfileId().isEmpty(); }

    /**
     * Online the list comes from the server; offline, or when the server fails, from the profiles
     * stored on the phone. The server line says which.
     */
    private void loadProfiles() {
        // Connectivity is read on the UI thread before the task starts, and the lambda captures
        // it. The button label and the fallback message both depend on this one reading.
        boolean online = NetworkUtils.isConnected(this);
        // Without a network a saved profile can still open its stored route.
        loginButton.setText(!online && hasSavedProfile() ? R.string.open_offline : R.string.login_button);
        serviceStatus.setText(R.string.sync_checking);
        setBusy(true, "");
        app.io().execute(() -> {
            List<ProfileEntity> loaded;
            String message;
            try {
                // Offline is thrown on purpose so it takes the same fallback path to stored
                // profiles as a server failure.
                if (!online) throw new IllegalStateException("Нет сети");
                loaded = app.repository().loadProfiles();
                message = "Сервер на связи";
            } catch (Exception e) {
                loaded = app.database().profileDao().getAll();
                message = (online ? "Сервер недоступен: " + message(e) : "Нет сети")
                        + (loaded.isEmpty() ? ". Сохранённых профилей нет." : ". Показаны профили, сохранённые на телефоне.");
            }
            // Effectively final copies let the UI lambda capture the values assigned in try/catch.
            List<ProfileEntity> result = loaded;
            String text = message;
            runOnUiThread(() -> showProfiles(result, text));
        });
    }

    private void showProfiles(List<ProfileEntity> loaded, String message) {
        profiles.clear();
        profiles.addAll(loaded);
        profileAdapter.notifyDataSetChanged();
        // The saved profile is preselected, otherwise the one used last.
        int selected = -1;
        // A profile matching the saved id wins at once. Otherwise the index with the largest
        // lastUsedAt seen so far is kept. For example, with no match and lastUsedAt 5, 9, 7, index
        // 1 is selected.
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).serverId.equals(app.sessionStore().getProfileId())) { selected = i; break; }
            if (selected < 0 || profiles.get(i).lastUsedAt > profiles.get(selected).lastUsedAt) selected = i;
        }
        // An empty list leaves the spinner selection untouched.
        if (selected >= 0) profileSpinner.setSelection(selected);
        serviceStatus.setText(message);
        setBusy(false, "");
    }

    private void login() {
        // Offline login skips both the selected profile and the password and opens the saved
        // profile's stored route.
        if (!NetworkUtils.isConnected(this)) {
            if (hasSavedProfile()) openRoute();
            else setBusy(false, "Нет сети. Для первого входа нужен интернет.");
            return;
        }
        ProfileEntity profile = (ProfileEntity) profileSpinner.getSelectedItem();
        if (profile == null) { setBusy(false, "Выберите профиль"); return; }
        String password = passwordInput.getText() == null ? "" : passwordInput.getText().toString();
        if (password.isEmpty()) { passwordInput.setError("Введите пароль"); return; }
        // Busy state disables the buttons, so a second login cannot start while this one runs.
        setBusy(true, "Входим и загружаем маршрут…");
        app.io().execute(() -> {
            try {
                app.repository().login(profile, password);
                // The task count is read from the local database after login and shown in the
                // toast.
                int count = app.database().taskDao().countForProfile(profile.serverId);
                runOnUiThread(() -> {
                    Toast.makeText(this, getString(R.string.synced_task_count, count), Toast.LENGTH_LONG).show();
                    openRoute();
                });
            } catch (MerchRepository.AuthException e) {
                runOnUiThread(() -> setBusy(false, e.getMessage()));
            } catch (Exception e) {
                runOnUiThread(() -> setBusy(false, "Не удалось войти: " + message(e)));
            }
        });
    }

    private void openRoute() {
        // The activity may have closed while the background task ran, in which case no new screen
        // is started.
        if (isFinishing() || isDestroyed()) return;
        startActivity(new Intent(this, TaskListActivity.class));
        // Finishing removes the login screen, so Back from the route screen does not return here.
        finish();
    }

    private void showConnectionSettings() {
        EditText address = new EditText(this);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setText(ServerConfig.getBaseUrl(this));
        new AlertDialog.Builder(this).setTitle(R.string.connection_settings).setMessage("Адрес сервера")
                .setView(address)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Сохранить", (d, w) -> {
                    String url = address.getText().toString().trim();
                    // setBaseUrl trims the value and strips trailing slashes, and an empty value
                    // restores the default address.
                    ServerConfig.setBaseUrl(this, url);
                    Toast.makeText(this, R.string.connection_saved, Toast.LENGTH_SHORT).show();
                    // The list is reloaded so it reflects the newly saved server.
                    loadProfiles();
                }).show();
    }

    /** Busy disables login and refresh, so a second request cannot start. */
    private void setBusy(boolean busy, String message) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        loginButton.setEnabled(!busy);
        refreshButton.setEnabled(!busy);
        status.setText(message);
        // The status line is hidden whenever the message is empty.
        status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Falls back to the exception's class name when the exception has no message.
     */
    private static String message(Exception e) { return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(); }
}
