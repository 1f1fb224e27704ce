// Stand-in (compile only) for androidx.core's WindowInsetsControllerCompat, made by AppHelpers.createWindowInsets; nothing runs it.
package insets;

import android.view.Window;

public class WindowInsetsHelper {
    public WindowInsetsHelper(Window window) {
    }
}
