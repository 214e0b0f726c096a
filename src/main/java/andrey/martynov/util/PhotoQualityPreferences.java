package andrey.martynov.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Photo mode and camera choice for the next photographs, kept in SharedPreferences. Each setter
 * writes at once. Modes: PX1920, PX2560, PX3264, PX3840, PX4096 (longest side in px) or ORIGINAL;
 * cameras: CAMERAX (Камера AM) or SYSTEM (камера телефона).
 */
public class PhotoQualityPreferences {
    private static final String PREFS = "photo_quality";
    private final SharedPreferences prefs;

    public PhotoQualityPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getMode() {
        return normalize(prefs.getString("mode", "ORIGINAL"));
    }

    public void setMode(String mode) {
        prefs.edit().putString("mode", normalize(mode)).apply();
    }

    public String camera() {
        return prefs.getString("camera", "CAMERAX");
    }

    public void setCamera(String camera) {
        prefs.edit().putString("camera", camera).apply();
    }

    public String summary() {
        String mode = getMode();
        return ("ORIGINAL".equals(mode)
                ? "Оригинал · без повторного сжатия"
                : "Длинная сторона до " + mode.substring(2) + " px")
                + " · " + ("CAMERAX".equals(camera()) ? "Камера AM" : "Камера телефона");
    }

    /**
     * An unknown or missing mode gives ORIGINAL.
     */
    public static String normalize(String mode) {
        if (mode == null) return "ORIGINAL";
        switch (mode) {
            case "PX1920": case "PX2560": case "PX3264": case "PX3840": case "PX4096":
                return mode;
            default:
                return "ORIGINAL";
        }
    }
}
