/*
 * Coroutine body that returns an InetAddress built from the secondaryAddress bytes of an
 * AddressConfig, found by casting the owner's j field. It never suspends. invoke creates a fresh
 * instance with the same owner through create and runs it at once.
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

public final class SecondaryAddressContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Hd owner;

    public SecondaryAddressContinuation(final Hd owner, final Continuation completion) {
        super(2, completion);
        this.owner = owner;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new SecondaryAddressContinuation(owner, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // The casts require a CoroutineScope and a Continuation; other types throw
        // ClassCastException.
        return ((SecondaryAddressContinuation)create((CoroutineScope) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(final Object it) {
        try {
            ResultKt.throwOnFailure(it);
            return InetAddress.getByAddress(((AddressConfig) owner.j).secondaryAddress);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
