// Stand-in (compile only) for Play services' Preconditions.checkNotNull, named as R8 left it, used by ConnectionTracker; nothing runs it.
package C1;

public final class Preconditions {
    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException("null reference");
        }
    }
}
