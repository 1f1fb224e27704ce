// Stand-in (compile only) for androidx.work's WorkContinuationImpl, used by AppHelpers.enqueue; nothing runs it.
package workimpl;

import java.util.ArrayList;
import java.util.List;

public class WorkEnqueueState {
    public static final String TAG = "WorkContinuationImpl";

    public boolean alreadyEnqueued;
    public final List<String> ids = new ArrayList<>();

    /**
     * Ignores both arguments, unlike androidx.work.
     */
    public WorkEnqueueState(WorkManagerImpl workManager, List requests) {
    }
}
