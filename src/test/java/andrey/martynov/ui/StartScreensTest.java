package andrey.martynov.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import andrey.martynov.R;
import andrey.martynov.net.StandInTestBase;
import andrey.martynov.util.AppUpdateManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/** The licence gate, the update check and login, each screen started as Android starts it. */
public class StartScreensTest extends StandInTestBase {
    /**
     * Every test begins online; JUnit runs this before each test.
     */
    @Before
    public void network() {
        online(app);
    }

    @Test
    public void theLauncherRefusesATenDigitCodeWithTheStandInsTextAndAShortOneOnScreen() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Activation is the launcher, so any start of the app passes through this gate first.
        assertEquals(ActivationActivity.class.getName(), launch.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ActivationActivity.class, launch).setup().get();
        EditText code = screen.findViewById(R.id.activationCodeInput);
        TextView status = screen.findViewById(R.id.activationStatus);
        // Five digits fail the local check: the field shows the error, stays enabled and no
        // progress is shown, so nothing is sent.
        code.setText("12345");
        screen.findViewById(R.id.activationButton).performClick();
        assertEquals("Введите 10 цифр", String.valueOf(code.getError()));
        assertTrue(code.isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.activationProgress).getVisibility());

        code.setText("12345 67890");
        screen.findViewById(R.id.activationButton).performClick();
        await(() -> status.getText().toString().equals("Активация лицензий на этом сервере недоступна"));
        // A refused code leaves no licence stored, and the screen stays open for another attempt.
        assertFalse(app.sessionStore().isActivated());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aStoredLicenceTheStatusCheckRefusesIsClearedAndTheCodeFieldReturns() throws Exception {
        // The token is stored before the screen starts, so the status check the screen runs on
        // start has something to check.
        app.sessionStore().setLicenseToken("licence-stored-earlier");
        Activity screen = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        TextView status = screen.findViewById(R.id.activationStatus);
        await(() -> status.getText().toString().equals("Лицензия отозвана. Введите новый код активации."));
        assertFalse(app.sessionStore().isActivated());
        assertTrue(screen.findViewById(R.id.activationCodeInput).isEnabled());
        assertFalse(screen.isFinishing());
    }

    /**
     * Checks that the update check runs the continuation when nothing is offered, and that it
     * stops when the downloaded file is not this app's package.
     */
    @Test
    public void theUpdateCheckContinuesWithoutAnOfferAndRejectsAFileThatIsNotThisAppsApk() throws Exception {
        Activity screen = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        AtomicBoolean continued = new AtomicBoolean();
        AppUpdateManager.checkAndContinue(screen, () -> continued.set(true));
        await(continued::get);

        File apk = new File(app.getCacheDir(), "offered.apk");
        // The offered file holds plain text, so it is not a valid package.
        Files.write(apk.toPath(), "not an android package".getBytes());
        stub.offerUpdate(apk.toPath(), 45, "0.5.17", true);
        // Allowing package installs lets the flow go on to download the file.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The flag is reset so the second check is judged on its own.
        continued.set(false);
        AppUpdateManager.checkAndContinue(screen, () -> continued.set(true));
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A required update offers no "Позже".
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // Accepting the offer starts the download, and the file is checked after it arrives.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> screenText(dialog.getWindow().getDecorView()).contains("Загрузка остановлена: APK не относится к этому приложению"));
        // The continuation never runs after the rejection, so the app does not carry on past a
        // required update.
        assertFalse(continued.get());
    }

    /**
     * Checks that a wrong password keeps the login screen with its error and that the right one
     * opens the route with today's tasks.
     */
    @Test
    public void aWrongPasswordStaysWithTheErrorAndTheRightOneOpensTheRouteWithTheStandInsTasks() throws Exception {
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Spinner profiles = screen.findViewById(R.id.profileSpinner);
        EditText password = screen.findViewById(R.id.passwordInput);
        TextView status = screen.findViewById(R.id.loginStatus);
        await(() -> profiles.getCount() == 2);
        // The profile is chosen by its shown name, so the test does not depend on the order of the
        // list.
        for (int i = 0; i < profiles.getCount(); i++) if (profiles.getItemAtPosition(i).toString().equals("Иванова Анна")) profiles.setSelection(i);
        password.setText("wrong");
        screen.findViewById(R.id.loginButton).performClick();
        await(() -> status.getText().toString().equals("Неверный пользователь или пароль"));
        assertFalse(screen.isFinishing());

        password.setText("anna2026");
        screen.findViewById(R.id.loginButton).performClick();
        // awaitStarted returns the intent of the started route screen, which is reused below to
        // build that screen.
        Intent route = awaitStarted(screen, TaskListActivity.class);
        // The login screen finishes itself, so Back from the route does not return to it.
        assertTrue(screen.isFinishing());
        Activity list = Robolectric.buildActivity(TaskListActivity.class, route).setup().get();
        Button today = list.findViewById(R.id.todayTasksButton);
        await(() -> today.getText().toString().equals("Сегодня · 2"));
    }

    /**
     * Checks that a profile saved by an earlier online login opens its route without a network.
     */
    @Test
    public void withoutANetworkTheSavedProfileOpensItsRoute() throws Exception {
        // The online login stores the profile that the offline screen then offers.
        offMain(this::loginAnna);
        offline(app);
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Spinner profiles = screen.findViewById(R.id.profileSpinner);
        Button login = screen.findViewById(R.id.loginButton);
        // The button's text shows the offline mode right after setup.
        assertEquals("Открыть без интернета", login.getText().toString());
        // Offline, only the saved profile is listed, and the button is enabled once it has loaded.
        await(() -> profiles.getCount() == 1 && login.isEnabled());
        assertEquals("Иванова Анна", profiles.getSelectedItem().toString());
        login.performClick();
        awaitStarted(screen, TaskListActivity.class);
    }
}
