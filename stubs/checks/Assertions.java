// Stands for kotlin.ResultKt.throwOnFailure under its renamed name; only the app.net suspend blocks use it.
package checks;

import kotlin.ResultKt;

public final class Assertions {
    private Assertions() {
    }

    public static void throwOnFailure(Object result) {
        ResultKt.throwOnFailure(result);
    }
}
