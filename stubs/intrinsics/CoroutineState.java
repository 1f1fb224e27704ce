// Stands for kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED() under the renamed name intrinsics.CoroutineState.
package intrinsics;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class CoroutineState {
    public static final Object COROUTINE_SUSPENDED = IntrinsicsKt.getCOROUTINE_SUSPENDED();
}
