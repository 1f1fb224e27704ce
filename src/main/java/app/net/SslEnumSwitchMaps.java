/*
 * Two static tables that map SSLEngineResult enum ordinals to small case numbers for switch
 * statements, filled once when the class loads.
 */
package app.net;

import javax.net.ssl.SSLEngineResult;

/**
 * Ordinal lookup tables for switches over the SSLEngineResult enums.
 */
public abstract class SslEnumSwitchMaps {
    public static final int[] $SwitchMap$javax$net$ssl$SSLEngineResult$HandshakeStatus;
    public static final int[] $SwitchMap$javax$net$ssl$SSLEngineResult$Status;

    static {
        // Sized by values().length, so every ordinal is a valid index; statuses not set below keep
        // 0, the default case.
        int[] handshakeMap = new int[SSLEngineResult.HandshakeStatus.values().length];
        try {
            // If the runtime enum lacks a constant, the NoSuchFieldError leaves that entry 0
            // instead of failing class loading.
            handshakeMap[SSLEngineResult.HandshakeStatus.NEED_WRAP.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            handshakeMap[SSLEngineResult.HandshakeStatus.NEED_UNWRAP.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        $SwitchMap$javax$net$ssl$SSLEngineResult$HandshakeStatus = handshakeMap;
        // OK maps to 1, BUFFER_OVERFLOW to 2 and BUFFER_UNDERFLOW to 3, so
        // statusMap[BUFFER_OVERFLOW.ordinal()] gives 2 and CLOSED stays 0.
        int[] statusMap = new int[SSLEngineResult.Status.values().length];
        try {
            statusMap[SSLEngineResult.Status.OK.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            statusMap[SSLEngineResult.Status.BUFFER_OVERFLOW.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            statusMap[SSLEngineResult.Status.BUFFER_UNDERFLOW.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        $SwitchMap$javax$net$ssl$SSLEngineResult$Status = statusMap;
    }
}
