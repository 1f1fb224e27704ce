/*
 * Coroutine body that converts the altAddress bytes of an AddressConfig into an InetAddress and
 * returns it without suspending. The AddressConfig comes from casting the owner's j field. invoke
 * builds a fresh instance through create and runs its body at once.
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

public final class AltAddressContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Hd  owner;

    public AltAddressContinuation(final Hd owner, final Continuation completion) {
        super(2, completion);
        this.owner = owner;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new AltAddressContinuation(owner, completion);    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // p1 must be a CoroutineScope and p2 a Continuation, or the casts throw
        // ClassCastException.
        return ((AltAddressContinuation)create((CoroutineScope) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(final Object it) {
        try {
            ResultKt.throwOnFailure(it);
            return InetAddress.getByAddress(((AddressConfig) owner.j).altAddress);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
