// Stands for kotlinx.coroutines' CancellableContinuationImpl (suspendCancellableCoroutine's continuation) under the
// renamed name cancellable.SuspendedCall: start() is initCancellability().
package cancellable;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CancellableContinuationImpl;

public class SuspendedCall<T> extends CancellableContinuationImpl<T> {
    public SuspendedCall(int resumeMode, Continuation<? super T> delegate) {
        super(delegate, resumeMode);
    }

    public void start() {
        initCancellability();
    }
}
