/*
 * Saved state for one suspended call of MediaDataStream.readData, keeping the buffer and channel
 * in use and resuming the call through invokeSuspend.
 */
package app.net;

import java.nio.ByteBuffer;

import channels.DataChannel;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ByteBufferReadContinuation extends ContinuationImpl {
    public ByteBuffer buffer;
    public DataChannel channel;
    public Object result;
    public int label;
    public final MediaDataStream processor;

    public ByteBufferReadContinuation(final MediaDataStream  arg, final ContinuationImpl completion) {
        super(completion);
        this.processor = arg;
    }

    @Override
    public final Object invokeSuspend(final Object it) {
        this.result = it;
        // Flags the frame as resumed so the suspend function reuses it.
        this.label |= Integer.MIN_VALUE;
        // The first argument is passed as null, and this frame is passed as the continuation, so
        // the call resumes from label.
        return this.processor.readData(null, this);
    }
}
