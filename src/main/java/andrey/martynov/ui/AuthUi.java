/*
 * Lays an auth screen out edge to edge with light system bar icons, padding its root so content
 * clears the system bars, display cutout and keyboard.
 */
package andrey.martynov.ui;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

final class AuthUi {
    private AuthUi() {}

    static void applyInsets(Activity activity, View root) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        WindowCompat.getInsetsController(activity.getWindow(), root).setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(activity.getWindow(), root).setAppearanceLightNavigationBars(false);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding uses the larger of bar and keyboard inset, so with a 48 px bar
            // and an open 300 px keyboard it becomes 300.
            view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        ViewCompat.requestApplyInsets(root);
    }
}
