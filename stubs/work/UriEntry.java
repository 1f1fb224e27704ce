// Stand-in (compile only) for androidx.work's ContentUriTriggers.Trigger (uri, descendants), used by AppHelpers.deserializeUris; nothing runs it.
package work;

import android.net.Uri;

public class UriEntry {
    /**
     * Ignores both arguments, unlike androidx.work.
     */
    public UriEntry(Uri uri, boolean triggerForDescendants) {
    }
}
