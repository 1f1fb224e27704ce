// Stands for kotlin.Unit under its renamed name; only the app.net suspend blocks use it.
package units;

import kotlin.Unit;

public final class NoResult {
    public static final Unit INSTANCE = Unit.INSTANCE;

    private NoResult() {
    }
}
