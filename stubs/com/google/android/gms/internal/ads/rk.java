// Stand-in (compile only) for native ad content (ll) of the Google Mobile Ads SDK, named as R8 left it; nothing runs it.
package com.google.android.gms.internal.ads;

public class rk {
    public j9 t;

    public String b() {
        return null;
    }

    public java.util.List f() {
        return null;
    }

    public String X() {
        return null;
    }

    public String Y() {
        return null;
    }

    public String W() {
        return null;
    }

    public android.os.Bundle E() {
        return null;
    }

    public content.ContentInterface J() {
        return null;
    }

    public f9 L() {
        return null;
    }

    public wrappers.ObjectRef U() {
        return null;
    }
}
