/*
 * Decides which files count as .sstp profiles when a directory is filtered. The kind chosen at
 * construction only picks a branch that reads a static field of MainActivity or MainTileService;
 * the test itself does not change with it.
 */
package app.main;

import kotlin.jvm.internal.Intrinsics;

import com.alvadex.sstp.MainActivity;
import com.alvadex.sstp.MainTileService;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;

import kotlin.text.StringsKt;

/**
 * Accepts non-empty files whose name ends in ".sstp", compared with case sensitivity; every
 * kind applies the same test.
 */
public final class SstpFileFilter implements FileFilter {
    public final int kind;

    public SstpFileFilter(int kind) {
        this.kind = kind;
    }

    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        boolean matches;
        int kind = this.kind;
        switch (kind) {
            case 0:
                WeakReference weakReference = MainActivity.weakRef;
                // Length is checked before the name, so a zero-length or missing file is rejected
                // whatever it is called; File.length also returns 0 when the file does not exist.
                if (file.length() > 0) {
                    String name = file.getName();
                    Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                    // Passing false keeps the match case-sensitive: "home.sstp" passes, while
                    // "home.SSTP" and "home.sstp.bak" fail.
                    matches = StringsKt.endsWith(name, ".sstp", false);
                    break;
                } else {
                    return false;
                }
            case 1:
                WeakReference weakReference2 = MainActivity.weakRef;
                if (file.length() > 0) {
                    String name2 = file.getName();
                    Intrinsics.checkNotNullExpressionValue(name2, "getName(...)");
                    matches = StringsKt.endsWith(name2, ".sstp", false);
                    break;
                } else {
                    return false;
                }
            case 2:
                WeakReference weakReference3 = MainActivity.weakRef;
                if (file.length() > 0) {
                    String name3 = file.getName();
                    Intrinsics.checkNotNullExpressionValue(name3, "getName(...)");
                    matches = StringsKt.endsWith(name3, ".sstp", false);
                    break;
                } else {
                    return false;
                }
            // Any kind other than 0, 1 or 2, including negative kinds, takes this branch and
            // applies the same test.
            default:
                int i = MainTileService.INITIAL_STATE;
                if (file.length() > 0) {
                    String name4 = file.getName();
                    Intrinsics.checkNotNullExpressionValue(name4, "getName(...)");
                    matches = StringsKt.endsWith(name4, ".sstp", false);
                    break;
                } else {
                    return false;
                }
        }
        return matches;
    }
}
