/*
 * Adapts the platform attribution measurement manager's callback API to Kotlin coroutine calls.
 * Each method wraps the caller's continuation in a cancellable continuation and hands the manager
 * an OutcomeReceiver that resumes it. It then returns whatever getResult yields: the suspension
 * marker if the outcome is still pending, otherwise the value. Callbacks use SwitchExecutor mode
 * 0, so they run on whichever thread the manager delivers them on.
 */
package ads.privacy;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import android.adservices.measurement.MeasurementManager;
import android.content.Context;
import android.net.Uri;
import android.view.InputEvent;

import androidx.core.os.OutcomeReceiverKt;

import kotlinx.coroutines.CancellableContinuationImpl;

import kotlin.jvm.internal.Intrinsics;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

public final class MeasurementClient {
    public final MeasurementManager manager;

    public MeasurementClient(Context context) {
        // The null check throws a NullPointerException when the service is unavailable, so the
        // manager field is non-null once construction succeeds.
        MeasurementManager measurementManager = (MeasurementManager) context.getSystemService(MeasurementManager.class);
        Intrinsics.checkNotNullExpressionValue(measurementManager, "context.getSystemService…:class.java\n            )");
        this.manager = measurementManager;
    }

    public Object getMeasurementApiStatus(Continuation continuation) {
        CancellableContinuationImpl call = new CancellableContinuationImpl(IntrinsicsKt.intercepted(continuation), 1);
        // This must run before the receiver is handed out, so that cancelling the calling
        // coroutine also reaches the pending call.
        call.initCancellability();
        this.manager.getMeasurementApiStatus(new SwitchExecutor(0), OutcomeReceiverKt.asOutcomeReceiver(call));
        // The API status value is returned unchanged, or the suspension marker while the outcome
        // is still pending.
        return call.getResult();
    }

    public Object registerSource(Uri uri, InputEvent inputEvent, Continuation continuation) {
        CancellableContinuationImpl call = new CancellableContinuationImpl(IntrinsicsKt.intercepted(continuation), 1);
        call.initCancellability();
        this.manager.registerSource(uri, inputEvent, new SwitchExecutor(0), OutcomeReceiverKt.asOutcomeReceiver(call));
        Object outcome = call.getResult();
        // A finished registration yields Unit rather than the receiver's value, while the
        // suspension marker passes through so the caller suspends; registerTrigger maps its result
        // the same way.
        return outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? outcome : Unit.INSTANCE;
    }

    public Object registerTrigger(Uri uri, Continuation continuation) {
        CancellableContinuationImpl call = new CancellableContinuationImpl(IntrinsicsKt.intercepted(continuation), 1);
        call.initCancellability();
        this.manager.registerTrigger(uri, new SwitchExecutor(0), OutcomeReceiverKt.asOutcomeReceiver(call));
        Object outcome = call.getResult();
        return outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? outcome : Unit.INSTANCE;
    }

    public Object registerWebSource(MeasurementRequest measurementRequest, Continuation continuation) {
        CancellableContinuationImpl call = new CancellableContinuationImpl(IntrinsicsKt.intercepted(continuation), 1);
        call.initCancellability();
        AdsRequestFactory.noOpRegistration();
        throw null;
    }

    public Object registerWebTrigger(WebTriggerRequest webTriggerRequest, Continuation continuation) {
        CancellableContinuationImpl call = new CancellableContinuationImpl(IntrinsicsKt.intercepted(continuation), 1);
        call.initCancellability();
        AdsRequestFactory.noOpRegistrationTrigger();
        throw null;
    }

    public Object deleteRegistrations(DeletionParams deletionParams, Continuation continuation) {
        CancellableContinuationImpl call = new CancellableContinuationImpl(IntrinsicsKt.intercepted(continuation), 1);
        call.initCancellability();
        AdsRequestFactory.newDeletionRequestBuilder();
        throw null;
    }
}
