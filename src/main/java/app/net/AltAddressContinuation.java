package app.net;

import com.google.android.gms.internal.ads.Hd;

import java.net.InetAddress;

import addresses.AddressConfig;
import checks.Assertions;
import continuations.Resumable;
import coroutines.SuspendBlock;
import functions.BinaryFunction;
import scopes.TaskScope;
import units.NoResult;

/**
 * Same as the raw address block, but it reads altAddress.
 */
public final class AltAddressContinuation extends SuspendBlock implements BinaryFunction {
    public final Hd  owner;

    public AltAddressContinuation(final Hd owner, final Resumable completion) {
        super(2, completion);
        this.owner = owner;
    }

    @Override
    public final Resumable create(Resumable completion, Object value) {
        return new AltAddressContinuation(owner, completion);    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // p1 is the scope and p2 the completion; a new copy runs each time.
        return ((AltAddressContinuation)create((Resumable) p2, (TaskScope) p1)).invokeSuspend(NoResult.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(final Object it) {
        try {
            Assertions.throwOnFailure(it);
            // The bytes must be 4 or 16 long, or UnknownHostException is thrown. No DNS query is
            // made.
            return InetAddress.getByAddress(((AddressConfig) owner.j).altAddress);
        } catch (Throwable error) {
            // The original exception passes through without a wrapper.
            throw sneakyThrow(error);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
