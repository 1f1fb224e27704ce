// Stand-in (compile only) for androidx.core's TraceCompat.beginSection, used by FontTask.ComposeCallback; nothing runs it.
package app.trace;

public final class Tracing {
    public static void beginSection(String name) {
    }
}
