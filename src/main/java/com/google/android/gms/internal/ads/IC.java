package com.google.android.gms.internal.ads;

import java.io.IOException;

/**
 * A proxy refused or broke off the connection. The type code names the proxy kind: 2 HTTP,
 * 3 SOCKS4, 4 SOCKS5.
 */
public final class IC extends IOException {
    /**
     * Indexed by type - 2; a type outside 2..4 throws ArrayIndexOutOfBoundsException in the
     * constructor.
     */
    private static final String[] KINDS = {"HTTP", "SOCKS4", "SOCKS5"};

    public IC(String message, int type) {
        super(KINDS[type - 2] + " proxy: " + message);
    }

    public IC(int type, Throwable cause, String message) {
        super(KINDS[type - 2] + " proxy: " + message, cause);
    }
}
