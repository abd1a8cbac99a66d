/*
 * Extends the light status bar helper so that the navigation bar can also be switched between a
 * light and a dark look.
 */
package app.view.compat;

import android.view.View;
import android.view.Window;

public final class LightNavigationBarHelper extends LightStatusBarHelper {

    public LightNavigationBarHelper(Window window, View decorView) {
        super(window, decorView);

    }

    @Override
    public final void setLightNavigationBar(boolean z) {
        // Light: clears one window flag, adds another, and ORs the light-navigation bit into the
        // current UI visibility, keeping the other bits.
        if (z) {
            Window window = this.window;
            window.clearFlags(134217728);
            window.addFlags(Integer.MIN_VALUE);
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | decorView.getSystemUiVisibility());
            return;
        }
         clearSystemUiFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
