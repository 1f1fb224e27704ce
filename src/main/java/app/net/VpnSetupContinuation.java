/*
 * Saved state for one suspended call of owner.c, where flags, ints, string arrays, IpRangeSets, a
 * Ref holder and a VpnService.Builder stay while the call waits. invokeSuspend stores the resumed
 * value and calls owner.c again with this frame, returning whatever it returns.
 */
package app.net;

import android.net.VpnService;

import com.google.android.gms.internal.ads.Hd;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Ref;
import net.ip.range.IpRangeSet;

public final class VpnSetupContinuation extends ContinuationImpl {
    public boolean spilledFlag0;
    public boolean spilledFlag1;
    public boolean spilledFlag2;
    public Object result;
    public int label;
    public VpnService.Builder builder;
    public IpRangeSet spilledRanges0;
    public IpRangeSet spilledRanges1;
    public Ref.ObjectRef spilledHolder;
    public String[] spilledStrings0;
    public String[] spilledStrings1;
    public String[] spilledStrings2;
    public Object spilledObject;
    public IpRangeSet spilledRanges2;
    public int spilledInt0;
    public int spilledInt1;
    public int spilledInt2;
    public int spilledInt3;
    public int spilledInt4;
    public int spilledInt5;
    /**
     * The instance whose c method is re-entered on each resume.
     */
    public final Hd owner;

    public VpnSetupContinuation(final Hd owner, final ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(final Object value) {
        result = value;
        // Flags the frame as resumed so the suspend function reuses it.
        label |= Integer.MIN_VALUE;
        return owner.c(this);
    }
}
