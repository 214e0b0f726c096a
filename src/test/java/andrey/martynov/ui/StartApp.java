package andrey.martynov.ui;

import static andrey.martynov.net.StandInTestBase.await;
import static andrey.martynov.net.StandInTestBase.online;
import static andrey.martynov.net.StandInTestBase.screenText;

import andrey.martynov.R;
import andrey.martynov.net.ServerConfig;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import merchstub.MerchStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

/**
 * The README's start command, not a test (its name keeps it out of `mvn test`): starts the
 * stand-in of stubs/ on 127.0.0.1, then the app in Robolectric, its host here, from its launcher
 * activity with MerchApplication created from the manifest, and prints what the screen shows.
 * Then it tries a code, which the licence stand-in refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MerchStubServer stub = new MerchStubServer(0, Paths.get("stubs/seed.json"));
        stub.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            ServerConfig.setBaseUrl(app, "http://127.0.0.1:" + stub.port());
            online(app);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            System.out.println("\n== " + app.getClass().getSimpleName() + ", server stand-in " + ServerConfig.getBaseUrl(app)
                    + "\n== Screen: " + screen.getClass().getSimpleName() + "\n" + screenText(screen.getWindow().getDecorView()));
            EditText code = screen.findViewById(R.id.activationCodeInput);
            TextView status = screen.findViewById(R.id.activationStatus);
            code.setText("1234567890");
            screen.findViewById(R.id.activationButton).performClick();
            await(() -> !status.getText().toString().startsWith("Активируем"));
            System.out.println("== Code 1234567890 entered: " + status.getText() + "\n");
        } finally {
            stub.stop();
        }
    }
}
