// Stand-in (compile only) for androidx.work's ContentUriTriggers, used by AppHelpers.deserializeUris; nothing runs it.
package work;

import java.util.ArrayList;
import java.util.List;

public class UriList {
    public final List<UriEntry> entries = new ArrayList<>();
}
