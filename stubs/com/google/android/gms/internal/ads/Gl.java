// Stand-in (compile only) for the object Il assembles of the Google Mobile Ads SDK, named as R8 left it; nothing runs it.
package com.google.android.gms.internal.ads;

public class Gl {
    public Gl(ki a, Bi b, Ii c, Li d, ej e, java.util.concurrent.Executor f, Bj g, Wg h,
              deps.Dependency i, Ad j, s5 k, Zi l, In m, at n, am o, Cj p, Hg q, Kl r) {
    }
}
