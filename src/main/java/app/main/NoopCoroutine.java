/*
 * A suspend lambda whose body only surfaces a failed result. invoke builds a new instance on the
 * given continuation and runs the body at once with Unit. The body returns Unit, unless the
 * incoming result is a failure, in which case its exception is thrown.
 */
package app.main;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function1;

import kotlin.ResultKt;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

public final class NoopCoroutine extends SuspendLambda implements Function1<Object, Object> {
    public NoopCoroutine(int arity, Continuation resumable) {
        super(arity, resumable);
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object continuation) {
        return new NoopCoroutine(1, (Continuation) continuation).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        return Unit.INSTANCE;
    }
}
