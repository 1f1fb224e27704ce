// Stand-in (compile only) for emoji2's BackgroundDefaultLoader (its context), used by DeferredTask kind 1; nothing runs it.
package loader;

import android.content.Context;

public class ContextHolder {
    public Context context;
}
