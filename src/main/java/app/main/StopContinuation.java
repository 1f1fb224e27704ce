/*
 * Holds the suspended state of MainVpnService.awaitBillingSetup between resumptions. Its fields
 * keep that call's locals across suspension, and invokeSuspend saves the resumed result before
 * calling awaitBillingSetup again with this frame.
 */
package app.main;

import billing.BillingConnection;

import com.alvadex.sstp.MainVpnService;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlinx.coroutines.Job;

public final class StopContinuation extends ContinuationImpl {
    public BillingConnection session;
    public Object config;
    public int index;
    public Object result;
    public int flags;

    public StopContinuation(Continuation resumable) {
        super(resumable);
    }

    @Override // kotlin.coroutines.jvm.internal.ContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Marks the frame as resumed before re-entering the suspending call.
        this.flags |= Integer.MIN_VALUE;
        Job sharedJob = MainVpnService.sharedJob;
        // Returns awaitBillingSetup's own result, which may be a suspension marker or the final
        // value.
        return MainVpnService.awaitBillingSetup(null, this);
    }
}
