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
 * Same pattern as the other address blocks, using secondaryAddress.
 */
public final class SecondaryAddressContinuation extends SuspendBlock implements BinaryFunction {
    public final Hd owner;

    public SecondaryAddressContinuation(final Hd owner, final Resumable completion) {
        super(2, completion);
        this.owner = owner;
    }

    @Override
    public final Resumable create(Resumable completion, Object value) {
        return new SecondaryAddressContinuation(owner, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // p1 is the scope and p2 the completion; a new instance runs the body.
        return ((SecondaryAddressContinuation)create((Resumable) p2, (TaskScope) p1)).invokeSuspend(NoResult.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(final Object it) {
        try {
            Assertions.throwOnFailure(it);
            // A length of 4 gives IPv4 and 16 gives IPv6; any other length throws
            // UnknownHostException.
            return InetAddress.getByAddress(((AddressConfig) owner.j).secondaryAddress);
        } catch (Throwable error) {
            // The exception reaches the caller with its original type.
            throw sneakyThrow(error);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
