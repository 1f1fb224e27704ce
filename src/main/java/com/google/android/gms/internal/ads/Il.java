/*
 * Builds a Gl from eighteen providers. Each call to d() asks every stored provider for its value
 * in field order, a through r, casts each value to the type that Gl's constructor expects in that
 * position, and passes the values on positionally.
 */
package com.google.android.gms.internal.ads;

import deps.Dependency;

import java.util.concurrent.Executor;

public final class Il implements ME {
    public final RE a;
    public final RE b;
    public final RE c;
    public final RE d;
    public final RE e;
    public final RE f;
    public final RE g;
    public final RE h;
    public final RE i;
    public final RE j;
    public final RE k;
    public final RE l;
    public final RE m;
    public final RE n;
    public final RE o;
    public final RE p;
    public final RE q;
    public final RE r;

    /**
     * Providers are stored in parameter order, and d() relies on that order; swapping two would
     * put a value in the wrong Gl argument slot or fail its cast.
     */
    public Il(LE kiProvider, LE biProvider, LE iiProvider, LE liProvider, LE ejProvider,
              LE executorProvider, LE bjProvider, LE wgProvider, LE dependencyProvider,
              LE adProvider, LE sProvider, LE ziProvider, LE inProvider, LE atProvider,
              LE amProvider, LE cjProvider, LE hgProvider, LE klProvider) {
        this.a = kiProvider;
        this.b = biProvider;
        this.c = iiProvider;
        this.d = liProvider;
        this.e = ejProvider;
        this.f = executorProvider;
        this.g = bjProvider;
        this.h = wgProvider;
        this.i = dependencyProvider;
        this.j = adProvider;
        this.k = sProvider;
        this.l = ziProvider;
        this.m = inProvider;
        this.n = atProvider;
        this.o = amProvider;
        this.p = cjProvider;
        this.q = hgProvider;
        this.r = klProvider;
    }

    @Override
    public final Object d() {
        ki kiVar = (ki) this.a.d();
        Bi biVar = (Bi) this.b.d();
        Ii iiVar = (Ii) this.c.d();
        Li liVar = (Li) this.d.d();
        ej ejVar = (ej) this.e.d();
        Executor executor = (Executor) this.f.d();
        Bj bjVar = (Bj) this.g.d();
        Wg wgVar = (Wg) this.h.d();
        Dependency dependency = (Dependency) this.i.d();
        Ad adVar = (Ad) this.j.d();
        s5 s5Var = (s5) this.k.d();
        Zi ziVar = (Zi) this.l.d();
        In inVar = (In) this.m.d();
        at atVar = (at) this.n.d();
        am amVar = (am) this.o.d();
        Cj cjVar = (Cj) this.p.d();
        Hg hgVar = (Hg) this.q.d();
        // The last provider, r, is read inline as the final argument, so it is still asked after
        // q.
        return new Gl(kiVar, biVar, iiVar, liVar, ejVar, executor, bjVar, wgVar, dependency,
                adVar, s5Var, ziVar, inVar, atVar, amVar, cjVar, hgVar,
                (Kl) this.r.d());
    }
}
