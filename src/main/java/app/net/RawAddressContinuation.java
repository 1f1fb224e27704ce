/*
 * Coroutine body that builds an InetAddress from the rawAddress bytes of an AddressConfig, taken
 * by casting the owner's j field, and returns it without suspending. Each invoke makes a fresh
 * instance with the same owner through create and runs the body immediately.
 */
package app.net;

import com.google.android.gms.internal.ads.Hd;

import java.net.InetAddress;

import addresses.AddressConfig;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.Unit;

public final class RawAddressContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Hd owner;

    public RawAddressContinuation(final Hd owner, final Continuation completion) {
        super(2, completion);
        this.owner = owner;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new RawAddressContinuation(owner, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((RawAddressContinuation)create((CoroutineScope) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(final Object it) {
        try {
            // Rethrows the error if the coroutine was resumed with a failed Result.
            ResultKt.throwOnFailure(it);
            // The length decides the family: 4 bytes give IPv4, 16 give IPv6, and any other length
            // throws UnknownHostException. No DNS lookup is made.
            return InetAddress.getByAddress(((AddressConfig) owner.j).rawAddress);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
