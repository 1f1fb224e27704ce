/*
 * Static helpers for app shortcuts: one makes a ShortcutInfo builder for an id, one hands a list
 * to ShortcutManager, and noop does nothing.
 */
package app.main;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.alvadex.sstp.MainActivity;

import java.util.ArrayList;

public abstract class ShortcutHelper {
    public static ShortcutInfo.Builder newBuilder(MainActivity mainActivity, String id) {
        return new ShortcutInfo.Builder(mainActivity, id);
    }

    public static void noop() {
    }

    public static void setDynamicShortcuts(ShortcutManager shortcutManager, ArrayList list) {
        shortcutManager.setDynamicShortcuts(list);
    }
}
