package ads.privacy;

import assertions.Assertions;

import android.adservices.measurement.MeasurementManager;
import android.content.Context;
import android.net.Uri;
import android.view.InputEvent;

import app.compat.ContinuationCallback;

import cancellable.SuspendedCall;

import checks.Checks;

import kotlin.coroutines.Continuation;

import intrinsics.CoroutineState;

import result.UnitResult;

/**
 * Wraps MeasurementManager callbacks as suspending calls that either return a result or the
 * suspended marker.
 */
public final class MeasurementClient {
    public final MeasurementManager manager;

    public MeasurementClient(Context context) {
        MeasurementManager measurementManager = (MeasurementManager) context.getSystemService(MeasurementManager.class);
        // Throws if the service is unavailable on this device instead of storing null.
        Checks.checkNotNullExpressionValue(measurementManager, "context.getSystemService…:class.java\n            )");
        this.manager = measurementManager;
    }

    public Object getMeasurementApiStatus(Continuation continuation) {
        SuspendedCall call = new SuspendedCall(1, Assertions.intercepted(continuation));
        call.start();
        // Callbacks run inline on whichever thread the manager uses to deliver them.
        this.manager.getMeasurementApiStatus(new SwitchExecutor(0), new ContinuationCallback(call));
        return call.getResult();
    }

    public Object registerSource(Uri uri, InputEvent inputEvent, Continuation continuation) {
        SuspendedCall call = new SuspendedCall(1, Assertions.intercepted(continuation));
        call.start();
        this.manager.registerSource(uri, inputEvent, new SwitchExecutor(0), new ContinuationCallback(call));
        Object outcome = call.getResult();
        // Unless suspended, the caller gets the unit value rather than the raw callback result.
        return outcome == CoroutineState.COROUTINE_SUSPENDED ? outcome : UnitResult.INSTANCE;
    }

    public Object registerTrigger(Uri uri, Continuation continuation) {
        SuspendedCall call = new SuspendedCall(1, Assertions.intercepted(continuation));
        call.start();
        this.manager.registerTrigger(uri, new SwitchExecutor(0), new ContinuationCallback(call));
        Object outcome = call.getResult();
        return outcome == CoroutineState.COROUTINE_SUSPENDED ? outcome : UnitResult.INSTANCE;
    }

    /**
     * Always throws after starting the call; the request is never sent.
     */
    public Object registerWebSource(MeasurementRequest measurementRequest, Continuation continuation) {
        SuspendedCall call = new SuspendedCall(1, Assertions.intercepted(continuation));
        call.start();
        AdsRequestFactory.noOpRegistration();
        throw null;
    }

    public Object registerWebTrigger(WebTriggerRequest webTriggerRequest, Continuation continuation) {
        SuspendedCall call = new SuspendedCall(1, Assertions.intercepted(continuation));
        call.start();
        AdsRequestFactory.noOpRegistrationTrigger();
        throw null;
    }

    /**
     * Always throws after building nothing usable.
     */
    public Object deleteRegistrations(DeletionParams deletionParams, Continuation continuation) {
        SuspendedCall call = new SuspendedCall(1, Assertions.intercepted(continuation));
        call.start();
        AdsRequestFactory.newDeletionRequestBuilder();
        throw null;
    }
}
