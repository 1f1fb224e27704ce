// Stand-in for Play Core's dependency module that holds the context the update manager is made with.
package update;

import android.content.Context;

public class ContextModule {
    public final Context context;

    public ContextModule(Context context, int kind) {
        this.context = context;
    }
}
