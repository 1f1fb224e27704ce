// STAND-IN (compile only) for a Mobile Ads SDK task run with a Context (WorkerTask mode 2); nothing runs it.
package tasks;

import android.content.Context;

public interface ContextTask {

    Object execute(Context context);
}
