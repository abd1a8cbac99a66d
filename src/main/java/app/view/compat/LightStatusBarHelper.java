/*
 * Switches the status bar between a light and a dark look by changing window flags and the decor
 * view's system UI visibility bits.
 */
package app.view.compat;

import android.view.View;
import android.view.Window;

public class LightStatusBarHelper extends WindowControllerBase {
    public LightStatusBarHelper(Window window, View decorView) {
        super(window, decorView);

    }

    @Override
    public final void setLightStatusBar(boolean z) {
        // Light: clears one window flag, adds another, and ORs the light-status bit into the
        // existing visibility; dark: hands that bit to clearSystemUiFlag.
        if (z) {
            Window window = this.window;
            window.clearFlags(67108864);
            window.addFlags(Integer.MIN_VALUE);
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | decorView.getSystemUiVisibility());
            return;
        }
         clearSystemUiFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
