// Stand-in (compile only) for androidx.lifecycle's Lifecycle.Event, named as R8 left it; nothing runs it.
package androidx.lifecycle;

public enum l_2 {
    ON_PAUSE,
    ON_STOP
}
