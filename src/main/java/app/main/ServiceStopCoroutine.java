/*
 * A two-argument suspend lambda bound to one MainVpnService. Its body calls startConnection with
 * the service's current state and returns Unit. create and invoke each make a fresh instance for
 * the same service, and invoke runs the body at once.
 */
package app.main;

import com.alvadex.sstp.MainVpnService;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

public final class ServiceStopCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainVpnService service;

    public ServiceStopCoroutine(MainVpnService mainVpnService, Continuation resumable) {
        super(2, resumable);
        this.service = mainVpnService;
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Continuation create(Object obj, Continuation resumable) {
        return new ServiceStopCoroutine(this.service, resumable);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return new ServiceStopCoroutine(this.service, (Continuation) continuation).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object obj) {
        // A failed incoming result is rethrown before startConnection is reached.
        ResultKt.throwOnFailure(obj);
        MainVpnService service = this.service;
        // state is read when the body runs, not when the lambda was created.
        service.startConnection(service.state);
        return Unit.INSTANCE;
    }
}
