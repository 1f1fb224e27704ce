package com.google.android.gms.internal.ads;

import java.io.IOException;

/**
 * A proxy refused or broke off the connection. The type code names the proxy kind: 2 HTTP,
 * 3 SOCKS4, 4 SOCKS5.
 */
public final class IC extends IOException {
    public final int type;

    public IC(String message, int type) {
        super("Proxy Exception " + typeName(type) + " : " + message);
        this.type = type;
    }

    public IC(int type, Throwable cause, String message) {
        super("Proxy Exception " + typeName(type) + " : " + message + ", " + cause, cause);
        this.type = type;
    }

    private static String typeName(int type) {
        switch (type) {
            case 2:
                return "HTTP";
            case 3:
                return "SOCKS4";
            case 4:
                return "SOCKS5";
            default:
                return "NONE";
        }
    }
}
