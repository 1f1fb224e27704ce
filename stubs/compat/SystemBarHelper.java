// Stands for androidx.core's WindowCompat Api35Impl/Api30Impl under the renamed name compat.SystemBarHelper: both hand
// on to WindowCompat.setDecorFitsSystemWindows(window, true).
package compat;

import android.view.Window;

import androidx.core.view.WindowCompat;

public final class SystemBarHelper {
    public static void clearApi35(Window window) {
        WindowCompat.setDecorFitsSystemWindows(window, true);
    }

    public static void clearApi30(Window window) {
        WindowCompat.setDecorFitsSystemWindows(window, true);
    }
}
