// Stand-in (compile only) for an androidx.fragment enum ordinal lookup used by AppHelpers.toIntCode, named as R8 left it; nothing runs it.
package androidx.fragment.app;

public final class k_2 {
    public static int b(int value) {
        throw new UnsupportedOperationException();
    }
}
