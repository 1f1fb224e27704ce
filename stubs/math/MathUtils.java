// Stands for kotlin.math.MathKt under the renamed name math.MathUtils: it hands on to it.
package math;

import kotlin.math.MathKt;

public final class MathUtils {
    private MathUtils() {
    }

    public static int roundToInt(float value) {
        return MathKt.roundToInt(value);
    }
}
