/*
 * Colors the status and navigation bars and chooses dark or light icons from each color's
 * brightness. On levels without dark status icons (below 23) or dark navigation icons (below 26),
 * a light color is replaced with a fixed dark one so light icons stay readable. Nested classes
 * keep each newer call behind its API check.
 */
package com.melvalin.droid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

final class SystemBars {
    private SystemBars() { }

    static void apply(Activity activity, int statusColor, int navigationColor) {
        if (Build.VERSION.SDK_INT >= 21) Api21.apply(activity.getWindow(), statusColor, navigationColor);
    }

    /**
     * Weighted brightness with weights 299, 587 and 114 (summing to 1000), ignoring alpha; white
     * gives 255000 and counts as light, while 0x808080 gives 128000 and counts as dark.
     */
    private static boolean light(int color) {
        int red = (color >> 16) & 0xff;
        int green = (color >> 8) & 0xff;
        int blue = color & 0xff;
        return red * 299 + green * 587 + blue * 114 >= 150000;
    }

    @TargetApi(21)
    private static final class Api21 {
        static void apply(Window window, int statusColor, int navigationColor) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // Translucent flags are cleared and bar backgrounds enabled so the colors set below
            // take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int visibility = window.getDecorView().getSystemUiVisibility();
            // The visibility bits are changed here but applied only once, after both bars are
            // handled.
            if (Build.VERSION.SDK_INT >= 23) visibility = Api23.statusFlags(visibility, light(statusColor));
            else if (light(statusColor)) statusColor = 0xff403438;
            if (Build.VERSION.SDK_INT >= 26) visibility = Api26.navigationFlags(visibility, light(navigationColor));
            else if (light(navigationColor)) navigationColor = 0xff403438;
            window.getDecorView().setSystemUiVisibility(visibility);
            window.setStatusBarColor(statusColor);
            window.setNavigationBarColor(navigationColor);
            // On API 29+ contrast enforcement is turned off so the system does not draw its own
            // scrim over the chosen colors.
            if (Build.VERSION.SDK_INT >= 29) Api29.disableContrast(window);
        }
    }

    @TargetApi(29)
    private static final class Api29 {
        static void disableContrast(Window window) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
    }

    @TargetApi(23)
    private static final class Api23 {
        static int statusFlags(int visibility, boolean light) {
            // Sets or clears only the light-status flag and leaves the other visibility bits as
            // they are.
            return light ? visibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : visibility & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
    }

    @TargetApi(26)
    private static final class Api26 {
        static int navigationFlags(int visibility, boolean light) {
            // Same as statusFlags, applied to the light-navigation flag.
            return light ? visibility | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : visibility & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
    }
}
