/*
 * Checks at startup whether the server offers a newer build and offers to install it.
 * checkAndContinue fetches the update JSON through StartupCheck and then either runs continueApp
 * or calls showUpdate. The dialog's positive button calls install, which downloads the APK on a
 * background executor. install then checks the checksum, package name, version code and signing
 * certificates, and goes back to the UI thread to launch the Android installer. The same JSON
 * object is passed through all three steps.
 */
package andrey.martynov.util;

import andrey.martynov.BuildConfig;
import andrey.martynov.MerchApplication;
import andrey.martynov.net.PwaHttpClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public final class AppUpdateManager {
    private AppUpdateManager() {
    }

    /** Проверяет наличие обновления при запуске и затем продолжает работу приложения. */
    public static void checkAndContinue(Activity activity, Runnable continueApp) {
        MerchApplication app = (MerchApplication) activity.getApplication();
        StartupCheck.run(
                activity,
                app.entryIo(),
                () -> {
                    // A non-200 answer becomes an exception. Without update_available set to true,
                    // the result is null.
                    PwaHttpClient.Response response = app.httpClient().getForStartup("/api/mobile/app-update");
                    if (response.code != 200) throw new IllegalStateException("HTTP " + response.code);
                    JSONObject data = new JSONObject(response.body);
                    return data.optBoolean("update_available", false) ? data : null;
                },
                data -> {
                    // A null result means no update, so the app carries on at once.
                    if (data == null) continueApp.run();
                    else showUpdate(activity, app, data, continueApp);
                },
                continueApp
        );
    }

    private static void showUpdate(Activity activity, MerchApplication app, JSONObject data, Runnable continueApp) {
        // A missing mandatory flag reads as true, so an update is required unless the server says
        // otherwise.
        boolean required = data.optBoolean("mandatory", true);
        String version = data.optString("version_name", "новая");
        String changes = data.optString("release_notes", "").trim();
        String message = "Доступна версия " + version + "." + (changes.isEmpty() ? "" : "\n\n" + changes)
                + "\n\nНажмите «Обновить» — файл скачается и откроется установщик Android.";

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(required ? "Необходимо обновить приложение" : "Доступно обновление")
                .setMessage(message)
                .setPositiveButton("Обновить", null);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(40, 20, 40, 20);
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        body.addView(progress);
        TextView status = new TextView(activity);
        status.setText("После нажатия здесь появится ход загрузки.");
        body.addView(status);
        builder.setView(body);

        // Only an optional update gets a "Later" button that runs continueApp, and only then can
        // the dialog be cancelled.
        if (!required) builder.setNegativeButton("Позже", (d, w) -> continueApp.run());
        AlertDialog dialog = builder.create();
        dialog.setCancelable(!required);
        dialog.setCanceledOnTouchOutside(!required);
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                v -> install(activity, app, data, dialog, progress, status)
        ));
        dialog.show();
    }

    private static void install(Activity activity, MerchApplication app, JSONObject data,
                                AlertDialog dialog, ProgressBar progress, TextView status) {
        // Without install permission, the user is sent to this app's system setting and must press
        // the button again; nothing is downloaded in that case.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(activity, "Разрешите установку обновлений из этого приложения, затем нажмите «Обновить» ещё раз.", Toast.LENGTH_LONG).show();
            activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())
            ));
            return;
        }
        // The button stays disabled during the download, so a second press cannot start another
        // download into the same file.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Скачиваем…");
        status.setText("Соединяемся с сервером…");
        progress.setIndeterminate(true);
        app.io().execute(() -> {
            try {
                // download_url is required: getString throws if it is missing, and that ends in
                // the retry branch below.
                File apk = new File(activity.getCacheDir(), "updates/MartynovMerch-" +
                        data.optString("version_name", "update") + ".apk");
                app.httpClient().downloadToFile(data.getString("download_url"), apk, (done, total) ->
                        activity.runOnUiThread(() -> {
                            // A total of zero or less means the size is unknown, so the bar stays
                            // indeterminate. With a known size, for example 5 242 880 of 20 971
                            // 520 bytes, it shows 5.0 of 20.0 MB and 25%.
                            progress.setIndeterminate(total <= 0L);
                            if (total > 0L) progress.setProgress((int) (done * 100L / total));
                            status.setText(String.format(Locale.ROOT, "Скачано %.1f МБ%s",
                                    done / 1_048_576.0,
                                    total > 0L ? String.format(Locale.ROOT, " из %.1f МБ · %d%%",
                                            total / 1_048_576.0, done * 100L / total) : ""));
                        }));
                String expectedSha = data.optString("sha256", "");
                // The checksum is checked only when the server sends one. The comparison ignores
                // case, and a mismatching file is deleted before failing.
                if (!expectedSha.isEmpty() && !expectedSha.equalsIgnoreCase(sha256(apk))) {
                    apk.delete();
                    throw new IllegalStateException("Контрольная сумма APK не совпала");
                }
                PackageManager pm = activity.getPackageManager();
                // From API 28 on, signing certificates are read; earlier versions use the old
                // signatures field.
                PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                PackageInfo current = pm.getPackageInfo(activity.getPackageName(),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                if (info == null || !activity.getPackageName().equals(info.packageName))
                    throw new IllegalStateException("APK не относится к этому приложению");
                long newCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
                // The new build number must be strictly higher than the running one, so
                // reinstalling the same build or rolling back fails here.
                if (newCode <= BuildConfig.VERSION_CODE) {
                    throw new IllegalStateException("Номер сборки должен быть выше установленного. " +
                            "Для отката нужен заново собранный стабильный выпуск.");
                }
                // The signer arrays are compared element by element, so their count and order must
                // match as well.
                boolean sameSignature = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? Arrays.equals(
                        info.signingInfo.getApkContentsSigners(),
                        current.signingInfo.getApkContentsSigners()
                )
                        : Arrays.equals(info.signatures, current.signatures);
                if (!sameSignature) {
                    throw new IllegalStateException("Подпись APK отличается. Не удаляйте приложение: " +
                            "обратитесь к администратору.");
                }
                // The installer is launched only after all checks pass. The button is re-enabled,
                // and pressing it again runs install again, which downloads the file anew.
                activity.runOnUiThread(() -> {
                    status.setText("APK проверен. Подтвердите установку в окне Android.");
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Установить ещё раз");
                    // The authority, package name plus ".files", must match a declared
                    // FileProvider. The read-permission flag lets the installer open the cached
                    // file.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", apk);
                    Intent install = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(install);
                });
            } catch (Exception e) {
                // Any failure, from network to verification, turns the button into a retry button
                // and shows the exception message, or a generic text when there is none.
                activity.runOnUiThread(() -> {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Повторить");
                    progress.setIndeterminate(false);
                    status.setText("Загрузка остановлена: " + e.getMessage());
                    Toast.makeText(activity, e.getMessage() == null
                            ? "Не удалось скачать обновление" : e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Reads the file in 64 KiB chunks and returns lowercase hex, two digits per byte.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder out = new StringBuilder();
        for (byte b : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", b));
        return out.toString();
    }
}
