// Stands for kotlin.coroutines.jvm.internal.SuspendLambda under its renamed name, with the app.net
// blocks' create(completion, value) order; only the app.net suspend blocks (dead once Hd is Kotlin) use it.
package coroutines;

import continuations.Resumable;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public abstract class SuspendBlock extends SuspendLambda implements Resumable<Object> {
    public SuspendBlock(int arity, Resumable completion) {
        super(arity, completion);
    }

    public abstract Resumable create(Resumable completion, Object value);
}
