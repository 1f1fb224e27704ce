package app.net;

import java.net.InetAddress;

import checks.Assertions;
import continuations.Resumable;
import coroutines.SuspendBlock;
import functions.BinaryFunction;
import scopes.TaskScope;
import units.NoResult;

/**
 * Suspend block of arity 2 (scope and completion) that resolves a host name off the caller's
 * frame.
 */
public final class HostLookupContinuation extends SuspendBlock implements BinaryFunction {
    public final String[] hosts;

    public HostLookupContinuation(final String[] hosts, final Resumable completion) {
        super(2, completion);
        this.hosts = hosts;
    }

    @Override
    public final Resumable create(Resumable completion, Object value) {
        return new HostLookupContinuation(hosts, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // p1 is the scope and p2 the completion; each call runs on a fresh copy, so the shared
        // hosts array is its only state.
        return ((HostLookupContinuation)create((Resumable) p2, (TaskScope) p1)).invokeSuspend(NoResult.INSTANCE);
    }

    @Override
    public final Object invokeSuspend (final Object it) {
        try {
            Assertions.throwOnFailure(it);
            // Only hosts[0] is resolved. An empty array throws ArrayIndexOutOfBoundsException, and
            // an unknown host throws UnknownHostException.
            return InetAddress.getAllByName(this.hosts[0]);
        } catch (Throwable error) {
            // Errors pass out unwrapped, so callers see the original exception type.
            throw sneakyThrow(error);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
