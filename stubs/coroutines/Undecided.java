// Stand-in (compile only) for kotlinx.coroutines' internal COMPLETING_WAITING_CHILDREN marker and unboxState, used by VpnUtils.runUndispatched; nothing runs it.
package coroutines;

public final class Undecided {
    public static final Object UNDECIDED = new Object();

    public static Object result(Object state) {
        return state;
    }
}
