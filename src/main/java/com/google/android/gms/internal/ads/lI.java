/*
 * Wraps a KH period so that it runs on a time base shifted by j microseconds. Positions passed
 * inward have j subtracted, and positions returned have j added back. The callback given to k is
 * reached through this wrapper, so listeners see the wrapper as the source rather than the inner
 * period. Sample streams handed out by l are wrapped in kI with the same offset.
 */
package com.google.android.gms.internal.ads;

public final class lI implements KH, JH {
    public final KH i;
    public final long j;
    public JH k;

    public lI(KH internalPeriod, long offsetUs) {
        this.i = internalPeriod;
        this.j = offsetUs;
    }

    @Override
    public final void a(long positionUs) {
        this.i.a(positionUs - this.j);
    }

    @Override
    public final long b(long positionUs) {
        // For example, with j = 1000000 a request for 3000000 reaches the inner period as 2000000,
        // and an inner answer of 2500000 comes back as 3500000.
        return this.i.b(positionUs - this.j) + this.j;
    }

    @Override
    public final void c(hI source) {
        KH mediaPeriod = (KH) source;
        // k() must have run first; with no stored callback, getClass() throws NullPointerException
        // instead of forwarding.
        JH callback = this.k;
        callback.getClass();
        callback.c(this);
    }

    @Override
    public final boolean d(IF loadingInfo) {
        // IF is rebuilt through a GF builder with only field a shifted; b and c are copied
        // unchanged.
        long newPositionUs = loadingInfo.a - this.j;
        GF builder = new GF(0);
        builder.a = newPositionUs;
        builder.b = loadingInfo.b;
        builder.c = loadingInfo.c;
        return this.i.d(new IF(builder));
    }

    @Override
    public final long e(long positionUs, eG seekParameters) {
        return this.i.e(positionUs - this.j, seekParameters) + this.j;
    }

    @Override
    public final long f() {
        long nextLoadPositionUs = this.i.f();
        // Long.MIN_VALUE is a sentinel and passes through unshifted, since adding j would turn it
        // into an ordinary-looking position.
        return nextLoadPositionUs == Long.MIN_VALUE ? Long.MIN_VALUE :
                nextLoadPositionUs + this.j;
    }

    @Override
    public final void g(KH mediaPeriod) {
        JH callback = this.k;
        callback.getClass();
        callback.g(this);
    }

    @Override
    public final mI h() {
        return this.i.h();
    }

    @Override
    public final void i() {
        this.i.i();
    }

    @Override
    public final long j() {
        long discontinuityUs = this.i.j();
        // The value one above Long.MIN_VALUE is likewise kept as a sentinel and not offset.
        return discontinuityUs == -9223372036854775807L ? -9223372036854775807L :
                discontinuityUs + this.j;
    }

    @Override
    public final void k(JH callback, long positionUs) {
        // The inner period gets this wrapper as its callback, so its c and g notifications arrive
        // here and are re-sent to the stored callback with this as the source.
        this.k = callback;
        this.i.k(this, positionUs - this.j);
    }

    @Override
    public final long l(CI[] selections, boolean[] mayRetainStreamFlags, fI[] streams, boolean[] streamResetFlags, long positionUs) {
        // Outer streams are kI wrappers, and their field a is the stream the inner period works
        // with; empty slots stay null.
        fI[] childStreams = new fI[streams.length];
        for (int index = 0;
             index < streams.length;
             index++) {
            kI stream = (kI) streams[index];
            childStreams[index] = stream != null ? stream.a : null;
        }
        long offset = this.j;
        long enableTimeUs = this.i.l(selections, mayRetainStreamFlags, childStreams, streamResetFlags, positionUs - offset);
        for (int index = 0;
             index < streams.length;
             index++) {
            fI childStream = childStreams[index];
            if (childStream == null) {
                streams[index] = null;
            } else {
                fI stream = streams[index];
                // An existing wrapper is kept while it still holds the same inner stream; a new kI
                // is made only for a replaced stream, and slots the inner period cleared are
                // cleared here too.
                if (stream == null || ((kI) stream).a != childStream) {
                    streams[index] = new kI(childStream, offset);
                }
            }
        }
        return enableTimeUs + offset;
    }

    @Override
    public final boolean m() {
        return this.i.m();
    }

    @Override
    public final void n(long positionUs) {
        this.i.n(positionUs - this.j);
    }

    @Override
    public final long s() {
        long bufferedPositionUs = this.i.s();
        return bufferedPositionUs == Long.MIN_VALUE ? Long.MIN_VALUE :
                bufferedPositionUs + this.j;
    }
}
