// Stands for kotlin.coroutines.jvm.internal.ContinuationImpl under its renamed name; only the app.net
// frames of Hd and MediaDataStream (dead once those are Kotlin) use it.
package coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public abstract class ContinuationFrame extends ContinuationImpl {
    public ContinuationFrame(Continuation completion) {
        super(completion);
    }
}
