/*
 * Answers binder transactions for a native content ad interface, taking each answer from the nk
 * listener j, the rk content k or the identifier i. x3 dispatches on the transaction code. Every
 * handled case writes writeNoException into the reply before any result, and codes outside 2 to 17
 * return false to report them as unhandled. Codes 10, 12, 13 and 14 act on the listener; the rest
 * read from the content or the identifier.
 */
package com.google.android.gms.internal.ads;

import android.os.Bundle;
import android.os.Parcel;

import content.ContentInterface;

import java.util.List;

import wrappers.ObjectBinder;
import wrappers.ObjectRef;

public final class ll extends e6 implements s9 {
    public final String i;
    public final nk j;
    public final rk k;

    public ll(String identifier, nk listener, rk content) {
        super("com.google.android.gms.ads.internal.formats.client.INativeContentAd");
        this.i = identifier;
        this.j = listener;
        this.k = content;
    }

    @Override
    public final boolean x3(int code, Parcel data, Parcel reply) {
        switch (code) {
            case 2:
                nk listener = this.j;
                // The listener is wrapped in an ObjectBinder before it is passed to f6.e with the
                // reply.
                ObjectBinder binder = new ObjectBinder(listener);
                reply.writeNoException();
                f6.e(reply, binder);
                return true;
            case 3:
                String b = this.k.b();
                reply.writeNoException();
                reply.writeString(b);
                return true;
            case 4:
                List f = this.k.f();
                reply.writeNoException();
                reply.writeList(f);
                return true;
            case 5:
                String x = this.k.X();
                reply.writeNoException();
                reply.writeString(x);
                return true;
            case 6:
                j9 value;
                // Field t of k is read while holding the lock on k itself, so the read is ordered
                // with any other code that locks the same object.
                synchronized (this.k) {
                    value = this.k.t;
                }
                reply.writeNoException();
                f6.e(reply, value);
                return true;
            case 7:
                String y = this.k.Y();
                reply.writeNoException();
                reply.writeString(y);
                return true;
            case 8:
                String w = this.k.W();
                reply.writeNoException();
                reply.writeString(w);
                return true;
            case 9:
                Bundle extras = this.k.E();
                reply.writeNoException();
                f6.d(reply, extras);
                return true;
            case 10:
                // Code 10 calls A on the listener and replies with no payload.
                this.j.A();
                reply.writeNoException();
                return true;
            case 11:
                ContentInterface contentInterface = this.k.J();
                reply.writeNoException();
                f6.e(reply, contentInterface);
                return true;
            case 12:
                // Codes 12 to 14 read a Bundle from the request through f6.a with Bundle.CREATOR,
                // call f6.b on the data, and only then hand the bundle to the listener.
                Bundle bundle = (Bundle) f6.a(data, Bundle.CREATOR);
                f6.b(data);
                this.j.g(bundle);
                reply.writeNoException();
                return true;
            case 13:
                Bundle bundle2 = (Bundle) f6.a(data, Bundle.CREATOR);
                f6.b(data);
                boolean p = this.j.p(bundle2);
                reply.writeNoException();
                // The boolean result is written as an int, 1 for true and 0 for false.
                reply.writeInt(p ? 1 : 0);
                return true;
            case 14:
                Bundle bundle3 = (Bundle) f6.a(data, Bundle.CREATOR);
                f6.b(data);
                this.j.j(bundle3);
                reply.writeNoException();
                return true;
            case 15:
                f9 entry = this.k.L();
                reply.writeNoException();
                f6.e(reply, entry);
                return true;
            case 16:
                ObjectRef ref = this.k.U();
                reply.writeNoException();
                f6.e(reply, ref);
                return true;
            case 17:
                // Code 17 returns the identifier given to the constructor, not a value taken from
                // k.
                String str = this.i;
                reply.writeNoException();
                reply.writeString(str);
                return true;
            default:
                // Unknown codes write nothing to the reply.
                return false;
        }
    }
}
