// Stand-in (compile only) for kotlinx.coroutines' internal ScopeCoroutine (makeCompletingOnce), used by VpnUtils.runUndispatched; nothing runs it.
package scopes;

public abstract class CoroutineFrame {
    public abstract Object tryResume(Object state);
}
