/*
 * Coroutine body that resolves the first host name in its array to all of its addresses with
 * InetAddress.getAllByName, returning the array without suspending. invoke builds a fresh instance
 * through create, sharing the same hosts array, and runs it at once.
 */
package app.net;

import java.net.InetAddress;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.Unit;

public final class HostLookupAltContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String[] hosts;

    public HostLookupAltContinuation(final String[] hosts, final Continuation completion) {
        super(2, completion);
        this.hosts = hosts;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new HostLookupAltContinuation(hosts, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((HostLookupAltContinuation)create((CoroutineScope) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend (final Object it) {
        try {
            ResultKt.throwOnFailure(it);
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
