// Stands for androidx.core's Continuation.asOutcomeReceiver() under the renamed class name app.compat.ContinuationCallback:
// it hands on to it.
package app.compat

import android.os.OutcomeReceiver
import androidx.core.os.asOutcomeReceiver
import kotlin.coroutines.Continuation

class ContinuationCallback<R>(continuation: Continuation<R>) :
    OutcomeReceiver<R, Exception> by continuation.asOutcomeReceiver()
