package andrey.martynov.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import andrey.martynov.R;
import andrey.martynov.net.StandInTestBase;
import andrey.martynov.util.AppUpdateManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** The licence gate, the update check and login, each screen started as Android starts it. */
public class StartScreensTest extends StandInTestBase {
    @Before
    public void network() {
        online(app);
    }

    @Test
    public void theLauncherRefusesATenDigitCodeWithTheStandInsTextAndAShortOneOnScreen() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ActivationActivity.class.getName(), launch.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ActivationActivity.class, launch).setup().get();
        EditText code = screen.findViewById(R.id.activationCodeInput);
        TextView status = screen.findViewById(R.id.activationStatus);
        code.setText("12345");
        screen.findViewById(R.id.activationButton).performClick();
        assertEquals("Введите 10 цифр", String.valueOf(code.getError()));
        assertTrue(code.isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.activationProgress).getVisibility());

        code.setText("1234567890");
        screen.findViewById(R.id.activationButton).performClick();
        await(() -> status.getText().toString().equals("Активация лицензий на этом сервере недоступна"));
        assertFalse(app.sessionStore().isActivated());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aStoredLicenceTheStatusCheckRefusesIsClearedAndTheCodeFieldReturns() throws Exception {
        app.sessionStore().setLicenseToken("licence-stored-earlier");
        Activity screen = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        TextView status = screen.findViewById(R.id.activationStatus);
        await(() -> status.getText().toString().equals("Лицензия отозвана. Введите новый код активации."));
        assertFalse(app.sessionStore().isActivated());
        assertTrue(screen.findViewById(R.id.activationCodeInput).isEnabled());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theUpdateCheckContinuesWithoutAnOfferAndRejectsAFileThatIsNotThisAppsApk() throws Exception {
        Activity screen = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        AtomicBoolean continued = new AtomicBoolean();
        AppUpdateManager.checkAndContinue(screen, () -> continued.set(true));
        await(continued::get);

        File apk = new File(app.getCacheDir(), "offered.apk");
        Files.write(apk.toPath(), "not an android package".getBytes());
        stub.offerUpdate(apk.toPath(), 45, "0.5.17");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        continued.set(false);
        AppUpdateManager.checkAndContinue(screen, () -> continued.set(true));
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> screenText(dialog.getWindow().getDecorView()).contains("Загрузка остановлена: APK не относится к этому приложению"));
        assertFalse(continued.get());
    }

    @Test
    public void aWrongPasswordStaysWithTheErrorAndTheRightOneOpensTheRouteWithTheStandInsTasks() throws Exception {
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Spinner profiles = screen.findViewById(R.id.profileSpinner);
        EditText password = screen.findViewById(R.id.passwordInput);
        TextView status = screen.findViewById(R.id.loginStatus);
        await(() -> profiles.getCount() == 2);
        for (int i = 0; i < profiles.getCount(); i++) if (profiles.getItemAtPosition(i).toString().equals("Иванова Анна")) profiles.setSelection(i);
        password.setText("wrong");
        screen.findViewById(R.id.loginButton).performClick();
        await(() -> status.getText().toString().equals("Неверный пользователь или пароль"));
        assertFalse(screen.isFinishing());

        password.setText("anna2026");
        screen.findViewById(R.id.loginButton).performClick();
        Intent route = awaitStarted(screen, TaskListActivity.class);
        assertTrue(screen.isFinishing());
        Activity list = Robolectric.buildActivity(TaskListActivity.class, route).setup().get();
        Button today = list.findViewById(R.id.todayTasksButton);
        await(() -> today.getText().toString().equals("Сегодня · 2"));
    }

    @Test
    public void withoutANetworkTheSavedProfileOpensItsRoute() throws Exception {
        offMain(this::loginAnna);
        offline(app);
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Spinner profiles = screen.findViewById(R.id.profileSpinner);
        Button login = screen.findViewById(R.id.loginButton);
        assertEquals("Открыть без интернета", login.getText().toString());
        await(() -> profiles.getCount() == 1 && login.isEnabled());
        assertEquals("Иванова Анна", profiles.getSelectedItem().toString());
        login.performClick();
        awaitStarted(screen, TaskListActivity.class);
    }

    // ---- helpers shared with TaskListActivityTest --------------------------------------------

    /** Robolectric's default network has no internet capability; the app asks for it. */
    static void online(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
    }

    static void offline(Context context) {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not reached in 15 s");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Intent awaitStarted(Activity activity, Class<?> screen) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Every visible text under the view, one per line: an empty field shows its hint, a button is in brackets. */
    static String screenText(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            TextView label = (TextView) view;
            CharSequence shown = label.getText().length() > 0 ? label.getText() : label.getHint();
            if (shown != null && shown.length() > 0) text.append(view instanceof Button ? "[" + shown + "]" : shown).append('\n');
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(screenText(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }
}
