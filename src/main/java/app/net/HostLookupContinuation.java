/*
 * Coroutine body that looks up every address of hosts[0] through InetAddress.getAllByName and
 * returns the array directly, never suspending. The lookup blocks the thread that runs the
 * coroutine. invoke copies the instance through create and starts the body at once.
 */
package app.net;

import java.net.InetAddress;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.Unit;

public final class HostLookupContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String[] hosts;

    public HostLookupContinuation(final String[] hosts, final Continuation completion) {
        super(2, completion);
        this.hosts = hosts;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new HostLookupContinuation(hosts, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((HostLookupContinuation)create((CoroutineScope) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend (final Object it) {
        try {
            ResultKt.throwOnFailure(it);
            // Elements after the first are ignored. An empty array throws
            // ArrayIndexOutOfBoundsException, and an unresolved name throws UnknownHostException
            // unchecked through sneakyThrow.
            return InetAddress.getAllByName(this.hosts[0]);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
