// Stand-in (compile only) for androidx.activity's ReportFullyDrawnExecutor (pending runnable j), named as R8 left it; nothing runs it.
package androidx.activity;

public class h_2 {
    public Runnable j;
}
