package com.google.android.gms.internal.ads;

/**
 * Where a proxy is and how to log in to it, as the proxy socket factories read it: host a, port b,
 * user name d and password e (empty when none).
 */
public final class wm {
    public final String a;
    public final int b;
    public final Object d;
    public final Object e;

    public wm(String host, int port, String user, String password) {
        this.a = host;
        this.b = port;
        // A null user or password becomes empty, so the factories only have to test for emptiness.
        this.d = user == null ? "" : user;
        this.e = password == null ? "" : password;
    }
}
