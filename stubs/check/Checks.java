// Stands in for kotlin.jvm.internal.Intrinsics under the renamed name check.Checks: it hands on to it.
package check;

import kotlin.jvm.internal.Intrinsics;

public final class Checks {
    private Checks() {
    }

    public static void checkNotNull(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }
}
