package app.main;

import frames.LambdaFrame;

import functions.UnaryFunction;

import results.Assertions;

import suspend.Resumable;

import values.VoidResult;

public final class NoopCoroutine extends LambdaFrame implements UnaryFunction {
    /**
     * The int is the arity; invoke always creates a new frame with arity 1.
     */
    public NoopCoroutine(int i, Resumable resumable) {
        super(i, resumable);
    }

    @Override // functions.UnaryFunction
    public final Object invoke(Object obj) {
        return new NoopCoroutine(1, (Resumable) obj).invokeSuspend(VoidResult.INSTANCE);
    }

    @Override // frames.LambdaFrame
    public final Object invokeSuspend(Object obj) {
        Assertions.throwIfFailure(obj);
        return VoidResult.INSTANCE;
    }
}
