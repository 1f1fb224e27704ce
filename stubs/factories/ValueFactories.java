// STAND-IN for an R8-renamed library value factory used only by app.main.Streams.computeIfAbsent, which nothing calls.
package factories;

import java.util.function.Function;

public final class ValueFactories {
    public static final Function<Object, Object> CREATOR = key -> null;
}
