/*
 * Saved state for one suspended call of MediaDataStream.exchangeData. Its fields keep that call's
 * local values (ints, longs, a string, an endpoint and a buffer) while it waits, and invokeSuspend
 * hands the frame back so the call can continue.
 */
package app.net;

import java.nio.ByteBuffer;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import endpoints.Endpoint;

public final class BufferTransferContinuation extends ContinuationImpl {
    public int spilledInt0;
    public int spilledInt1;
    public Endpoint endpoint;
    public String spilledString;
    public ByteBuffer buffer;
    public long spilledLong0;
    public long spilledLong1;
    public long spilledLong2;
    public Object result;
    public int label;
    public final MediaDataStream processor;

    public BufferTransferContinuation(final MediaDataStream processor, final ContinuationImpl completion) {
        super(completion);
        this.processor = processor;
    }

    @Override
    public final Object invokeSuspend(final Object value) {
        // Stores the value the coroutine resumed with, success or failure, where the suspend
        // function can read it.
        this.result = value;
        // Flags the frame as resumed so the suspend function reuses it.
        this.label |= Integer.MIN_VALUE;
        return this.processor.exchangeData(this);
    }
}
