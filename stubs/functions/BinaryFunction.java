// Stands for kotlin.jvm.functions.Function2 under its renamed name; only the app.net suspend blocks use it.
package functions;

import kotlin.jvm.functions.Function2;

public interface BinaryFunction extends Function2<Object, Object, Object> {
}
