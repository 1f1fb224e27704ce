// Stands for kotlin.coroutines.intrinsics.IntrinsicsKt.intercepted under the renamed name assertions.Assertions: it hands on to it.
package assertions;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class Assertions {
    public static <T> Continuation<T> intercepted(Continuation<T> continuation) {
        return IntrinsicsKt.intercepted(continuation);
    }
}
