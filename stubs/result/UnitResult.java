// Stands for kotlin.Unit under the renamed name result.UnitResult.
package result;

import kotlin.Unit;

public final class UnitResult {
    public static final Unit INSTANCE = Unit.INSTANCE;
}
