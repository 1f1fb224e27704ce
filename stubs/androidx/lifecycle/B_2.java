// Stand-in (compile only) for androidx.lifecycle's ProcessLifecycleOwner (registry n, counters i and j, flags k and l),
// named as R8 left it; nothing runs it.
package androidx.lifecycle;

public class B_2 {
    public Registry n;
    public int i;
    public int j;
    public boolean k;
    public boolean l;

    public static class Registry {
        public void d(l_2 event) {
        }
    }
}
