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
 * Suspend block that turns the raw address bytes held by the owner's config into an InetAddress.
 */
public final class RawAddressContinuation extends SuspendBlock implements BinaryFunction {
    public final Hd owner;

    public RawAddressContinuation(final Hd owner, final Resumable completion) {
        super(2, completion);
        this.owner = owner;
    }

    @Override
    public final Resumable create(Resumable completion, Object value) {
        return new RawAddressContinuation(owner, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // p1 is the scope and p2 the completion; a fresh copy runs the body each time.
        return ((RawAddressContinuation)create((Resumable) p2, (TaskScope) p1)).invokeSuspend(NoResult.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(final Object it) {
        try {
            Assertions.throwOnFailure(it);
            // getByAddress does no lookup. It throws UnknownHostException unless the array is 4 or
            // 16 bytes long.
            return InetAddress.getByAddress(((AddressConfig) owner.j).rawAddress);
        } catch (Throwable error) {
            // The checked exception is rethrown as is.
            throw sneakyThrow(error);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
