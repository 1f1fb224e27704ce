// Stand-in (compile only) for kotlinx.coroutines' internal CompletedExceptionally (not reachable from outside the library), used by VpnUtils.runUndispatched; nothing runs it.
package coroutines;

public class CompletedExceptionally {
    public final Throwable cause;

    public CompletedExceptionally(Throwable cause, boolean handled) {
        this.cause = cause;
    }
}
