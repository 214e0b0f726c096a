/*
 * Edits two stored preferences, the photo quality mode and the camera choice, through
 * PhotoQualityPreferences, and shows its summary after each change. Both radio groups are preset
 * from the stored values before their listeners are attached, so the initial checks save nothing.
 */
package andrey.martynov.ui;

import andrey.martynov.R;
import andrey.martynov.util.PhotoQualityPreferences;

import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.settingsBackButton).setOnClickListener(view -> finish());

        PhotoQualityPreferences prefs = new PhotoQualityPreferences(this);
        RadioGroup group = findViewById(R.id.photoQualityGroup);
        RadioGroup cameraGroup = findViewById(R.id.cameraGroup);
        group.check(idForMode(prefs.getMode()));
        // Only the stored value "CAMERAX" selects the cameraAm button; any other value shows the
        // system option.
        cameraGroup.check("CAMERAX".equals(prefs.camera())
                ? R.id.cameraAm : R.id.cameraSystem);
        TextView current = findViewById(R.id.photoQualityCurrent);
        current.setText("Сейчас: " + prefs.summary());
        cameraGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            prefs.setCamera(checkedId == R.id.cameraAm
                    ? "CAMERAX"
                    : "SYSTEM");
            current.setText("Сейчас: " + prefs.summary());
        });
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            String mode = modeForId(checkedId);
            prefs.setMode(mode);
            current.setText("Сейчас: " + prefs.summary());
            Toast.makeText(this, "Режим следующих фотографий сохранён",
                    Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Stored modes are normalized first; anything not matched falls to the original-size button,
     * mirroring modeForId's default.
     */
    private int idForMode(String mode) {
        switch (PhotoQualityPreferences.normalize(mode)) {
            case "PX1920": return R.id.photoQuality1920;
            case "PX2560": return R.id.photoQuality2560;
            case "PX3264": return R.id.photoQuality3264;
            case "PX3840": return R.id.photoQuality3840;
            case "PX4096": return R.id.photoQuality4096;
            default: return R.id.photoQualityOriginal;
        }
    }

    /**
     * Inverse of idForMode: an id that matches none of the sizes, including the original button,
     * is saved as "ORIGINAL".
     */
    private String modeForId(int id) {
        if (id == R.id.photoQuality1920) return "PX1920";
        if (id == R.id.photoQuality2560) return "PX2560";
        if (id == R.id.photoQuality3264) return "PX3264";
        if (id == R.id.photoQuality3840) return "PX3840";
        if (id == R.id.photoQuality4096) return "PX4096";
        return "ORIGINAL";
    }
}
