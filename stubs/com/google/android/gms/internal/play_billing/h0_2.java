// Stand-in (compile only) for the protobuf ByteString copy in Play Billing (n = size, l = byteAt), used by
// AppHelpers.escapeBytes, named as R8 left it; nothing runs it.
package com.google.android.gms.internal.play_billing;

public abstract class h0_2 {
    public abstract int n();

    public abstract byte l(int index);
}
