/*
 * Saved state for one suspended call of MediaDataStream.readStringData. Its fields keep that
 * call's int, long, three strings and buffer while it waits, and invokeSuspend resumes the call
 * with this frame.
 */
package app.net;

import java.nio.ByteBuffer;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StringBufferContinuation extends ContinuationImpl {
    public int spilledInt;
    public String spilledString0;
    public String spilledString1;
    public String spilledString2;
    public ByteBuffer buffer;
    public long spilledLong;
    public Object result;
    public int label;
    public final MediaDataStream processor;

    public StringBufferContinuation(final MediaDataStream processor, final ContinuationImpl completion) {
        super(completion);
        this.processor = processor;
    }

    @Override
    public final Object invokeSuspend(final Object value) {
        // Keeps the resumed value, success or failure, for readStringData to read.
        this.result = value;
        // Flags the frame as resumed so the suspend function reuses it.
        this.label |= Integer.MIN_VALUE;
        return this.processor.readStringData(this);
    }
}
