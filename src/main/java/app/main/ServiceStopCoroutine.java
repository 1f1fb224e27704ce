package app.main;

import com.alvadex.sstp.MainVpnService;

import frames.LambdaFrame;

import functions.BinaryFunction;

import results.Assertions;

import suspend.Resumable;

import values.VoidResult;

public final class ServiceStopCoroutine extends LambdaFrame implements BinaryFunction {
    public final MainVpnService service;

    public ServiceStopCoroutine(MainVpnService mainVpnService, Resumable resumable) {
        // The 2 is the arity, matching invoke's two arguments; only the second is used as the
        // continuation.
        super(2, resumable);
        this.service = mainVpnService;
    }

    @Override // frames.LambdaFrame
    public final Resumable create(Resumable resumable, Object obj) {
        return new ServiceStopCoroutine(this.service, resumable);
    }

    @Override // functions.BinaryFunction
    public final Object invoke(Object obj, Object obj2) {
        return new ServiceStopCoroutine(this.service, (Resumable) obj2).invokeSuspend(VoidResult.INSTANCE);
    }

    @Override // frames.LambdaFrame
    public final Object invokeSuspend(Object obj) {
        Assertions.throwIfFailure(obj);
        MainVpnService service = this.service;
        service.startConnection(service.state);
        return VoidResult.INSTANCE;
    }
}
