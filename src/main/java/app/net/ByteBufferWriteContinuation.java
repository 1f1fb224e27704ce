/*
 * Saved state for one suspended call of MediaDataStream.writeData, holding the buffer and channel
 * in use while the call waits and resuming it through invokeSuspend.
 */
package app.net;

import java.nio.ByteBuffer;

import channels.DataChannel;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ByteBufferWriteContinuation extends ContinuationImpl {
    public ByteBuffer buffer;
    public DataChannel channel;
    public Object result;
    public int label;
    public final MediaDataStream processor;

    public ByteBufferWriteContinuation(final MediaDataStream processor, final ContinuationImpl completion) {
        super(completion);
        this.processor = processor;
    }

    @Override
    public final Object invokeSuspend(final Object it) {
        this.result = it;
        // Flags the frame as resumed so the suspend function reuses it.
        this.label |= Integer.MIN_VALUE;
        // The first argument is passed as null, and this frame is passed as the continuation.
        return this.processor.writeData(null, this);
    }
}
