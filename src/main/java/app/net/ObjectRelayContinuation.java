/*
 * Saved state for one suspended call of MediaDataStream.writeObject. It keeps only the resumed
 * value and the label, then resumes the call through invokeSuspend with a null first argument.
 */
package app.net;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ObjectRelayContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final MediaDataStream processor;

    public ObjectRelayContinuation(final MediaDataStream arg1, final ContinuationImpl completion) {
        super(completion);
        this.processor = arg1;
    }

    @Override
    public final Object invokeSuspend(final Object it) {
        this.result = it;
        // Flags the frame as resumed so the suspend function reuses it.
        this.label |= Integer.MIN_VALUE;
        return this.processor.writeObject(null, this);
    }
}
