/*
 * Gates the app behind a license before the login screen opens. On creation it registers a
 * permission launcher and asks for camera and location permissions. If the session store already
 * marks the app as activated, it checks the license status with the server. Otherwise the user
 * enters a code, which is posted with device details on the app's io executor, and a returned
 * token is saved. Background results reach the screen through runOnUiThread or callbacks, with
 * setBusy driving the progress bar, inputs and status text, and openLogin ending every successful
 * path.
 */
package andrey.martynov.ui;

import andrey.martynov.MerchApplication;
import andrey.martynov.R;
import andrey.martynov.net.PwaHttpClient;
import andrey.martynov.util.AppUpdateManager;
import andrey.martynov.util.NetworkUtils;
import andrey.martynov.util.StartupCheck;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/** Activates the app with a license code. */
public class ActivationActivity extends AppCompatActivity {
    private MerchApplication app;
    private EditText codeInput;
    private Button activateButton;
    private ProgressBar progress;
    private TextView status;
    private ActivityResultLauncher<String[]> permissionLauncher;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_activation);
        AuthUi.applyInsets(this, findViewById(R.id.authRoot));
        app = (MerchApplication) getApplication();
        // The launcher is registered here in onCreate because androidx requires result launchers
        // to be registered before the activity is started.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
            // Location counts as granted when either fine or coarse is granted, so approximate
            // location alone is enough.
            boolean camera = Boolean.TRUE.equals(result.get(Manifest.permission.CAMERA));
            boolean location = Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_FINE_LOCATION))
                    || Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_COARSE_LOCATION));
            // The explanation dialog appears only when camera or location is still missing after
            // the user answers.
            if (!camera || !location) showPermissionExplanation(camera, location);
        });
        codeInput = findViewById(R.id.activationCodeInput);
        activateButton = findViewById(R.id.activationButton);
        progress = findViewById(R.id.activationProgress);
        status = findViewById(R.id.activationStatus);
        activateButton.setOnClickListener(v -> activate());
        // Posting to the decor view defers the permission request until after onCreate returns.
        getWindow().getDecorView().post(this::requestInitialPermissions);
        if (app.sessionStore().isActivated()) verifyExistingLicense();
    }

    private void verifyExistingLicense() {
        // When offline, an already activated app skips the license check and goes straight to
        // login.
        if (!NetworkUtils.isConnected(this)) { openLogin(); return; }
        setBusy(true, "Проверяем лицензию…");
        StartupCheck.run(this, app.entryIo(), () -> app.httpClient().getForStartup("/api/mobile/license/status"), response -> {
            // A 200 status runs the update check before login, 403 clears the stored license and
            // re-enables code entry, and any other status still opens login.
            if (response.code == 200) {
                status.setText("Проверяем обновления…");
                AppUpdateManager.checkAndContinue(this, this::openLogin);
            }
            else if (response.code == 403) { app.sessionStore().clearLicense(); setBusy(false, "Лицензия отозвана. Введите новый код активации."); }
            else openLogin();
        }, this::openLogin);
    }

    private void activate() {
        // All non-digits are stripped, so "123-456 7890" becomes "1234567890", whose ten digits
        // pass the length check.
        String code = codeInput.getText() == null ? "" : codeInput.getText().toString().replaceAll("\\D", "");
        if (code.length() != 10) { codeInput.setError("Введите 10 цифр"); return; }
        if (!NetworkUtils.isConnected(this)) { status.setText("Для первой активации нужен интернет."); return; }
        setBusy(true, "Активируем приложение…");
        String activationCode = code;
        // The request runs on the io executor, so every UI change below is posted back with
        // runOnUiThread.
        app.io().execute(() -> {
            try {
                PwaHttpClient.Response response = app.httpClient().postForm("/api/mobile/license/activate", PwaHttpClient.fields(
                        "code", activationCode,
                        "device_id", app.sessionStore().getDeviceId(),
                        "manufacturer", android.os.Build.MANUFACTURER,
                        "model", android.os.Build.MODEL,
                        "android_version", android.os.Build.VERSION.RELEASE,
                        "app_version", "0.5.16",
                        "package_name", getPackageName()));
                // An empty body is parsed as "{}", so the optString fallbacks apply instead of a
                // JSONException.
                JSONObject body = new JSONObject(response.body.isEmpty() ? "{}" : response.body);
                // A non-200 reply throws the server's "error" text, or a message with the HTTP
                // code, and the catch block shows it in the status line.
                if (response.code != 200) throw new IllegalStateException(body.optString("error", "Ошибка активации: HTTP " + response.code));
                String token = body.optString("license_token", "");
                // A 200 reply without a token is still treated as a failed activation.
                if (token.isEmpty()) throw new IllegalStateException("Сервер не вернул лицензию");
                app.sessionStore().setLicenseToken(token);
                runOnUiThread(this::openLogin);
            } catch (Exception error) {
                // A null exception message is replaced by generic text, and the inputs are enabled
                // again for another try.
                runOnUiThread(() -> setBusy(false, error.getMessage() == null ? "Не удалось активировать приложение" : error.getMessage()));
            }
        });
    }

    /**
     * While busy, the button and input are disabled, so a second activation cannot start while one
     * is in flight.
     */
    private void setBusy(boolean busy, String message) { progress.setVisibility(busy ? View.VISIBLE : View.GONE); activateButton.setEnabled(!busy); codeInput.setEnabled(!busy); status.setText(message); }
    /**
     * The guard skips navigation when a background callback arrives after the activity is closing,
     * and finish drops this screen from the back stack.
     */
    private void openLogin() { if (!isFinishing() && !isDestroyed()) { startActivity(new Intent(this, LoginActivity.class)); finish(); } }

    private void requestInitialPermissions() {
        boolean camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean location = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // If camera and either location permission are already granted, nothing is requested;
        // otherwise all three are requested together.
        if (camera && location) return;
        permissionLauncher.launch(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
    }

    /**
     * Only the missing permissions are listed; the neutral button asks again and the positive one
     * opens this app's system settings page.
     */
    private void showPermissionExplanation(boolean camera, boolean location) {
        StringBuilder message = new StringBuilder("Приложению нужны разрешения для работы в магазине.");
        if (!camera) message.append("\n\n• Камера — фотографии полок, брака и поручений.");
        if (!location) message.append("\n• Геолокация — подтверждение посещения торговой точки.");
        new AlertDialog.Builder(this).setTitle("Нужен доступ").setMessage(message.toString())
                .setNegativeButton("Продолжить", null)
                .setNeutralButton("Запросить ещё раз", (d, w) -> requestInitialPermissions())
                .setPositiveButton("Открыть настройки", (d, w) -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())))).show();
    }
}
