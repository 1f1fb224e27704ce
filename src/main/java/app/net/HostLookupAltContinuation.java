package app.net;

import java.net.InetAddress;

import checks.Assertions;
import continuations.Resumable;
import coroutines.SuspendBlock;
import functions.BinaryFunction;
import scopes.TaskScope;
import units.NoResult;

/**
 * Same as HostLookupContinuation: a block of arity 2 that resolves the first host.
 */
public final class HostLookupAltContinuation extends SuspendBlock implements BinaryFunction {
    public final String[] hosts;

    public HostLookupAltContinuation(final String[] hosts, final Resumable completion) {
        super(2, completion);
        this.hosts = hosts;
    }

    @Override
    public final Resumable create(Resumable completion, Object value) {
        return new HostLookupAltContinuation(hosts, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // p1 is the scope and p2 the completion; a fresh copy runs each time.
        return ((HostLookupAltContinuation)create((Resumable) p2, (TaskScope) p1)).invokeSuspend(NoResult.INSTANCE);
    }

    @Override
    public final Object invokeSuspend (final Object it) {
        try {
            Assertions.throwOnFailure(it);
            // Only the first entry is resolved, and an empty array throws.
            return InetAddress.getAllByName(this.hosts[0]);
        } catch (Throwable error) {
            // Lookup failures pass out with their original type.
            throw sneakyThrow(error);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
