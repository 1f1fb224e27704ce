// Stand-in (compile only) for Play services' Wrappers.packageManager(context), named as R8 left it, used by ConnectionTracker; nothing runs it.
package H1;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PackageUtils {
    public static PackageUtils from(Context context) {
        throw new UnsupportedOperationException();
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        throw new UnsupportedOperationException();
    }
}
