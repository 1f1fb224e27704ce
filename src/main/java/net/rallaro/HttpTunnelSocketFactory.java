package net.rallaro;

import com.google.android.gms.internal.ads.wm;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.regex.Pattern;

import javax.net.SocketFactory;

/**
 * Socket factory that connects to destinations through an HTTP tunnel.
 */
public final class HttpTunnelSocketFactory extends SocketFactory {
    /**
     * Group 1 captures the numeric status code and group 2 the reason text, e.g. "HTTP/1.1 200
     * Connection established".
     */
    private static final Pattern RESPONSE = Pattern.compile("HTTP/\\S+\\s(\\d+)\\s(.*)\\s*");
    public final wm proxyConfig;

    /**
     * Creates a new HTTP tunneling socket factory.
     */
    public HttpTunnelSocketFactory(wm proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    @Override
    public final Socket createSocket(String host, int port) {
        return connectTunnel(host, port);
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localAddress, int localPort) {
        // The local address and port arguments are not used.
        return connectTunnel(host, port);
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) {
        // The InetAddress overloads pass the literal address text, so no name lookup happens here.
        return connectTunnel(host.getHostAddress(), port);
    }

    @Override
    public final Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort) {
        return connectTunnel(host.getHostAddress(), port);
    }

    public final Socket connectTunnel(String host, int port) {
        try {
            wm proxyConfig = this.proxyConfig;
            new Socket(proxyConfig.a, proxyConfig.b);
            new StringBuilder("CONNECT ").append(host).append(":").append(port);
            String value = (String) proxyConfig.d + ":" + (String) proxyConfig.e;
            try {
                int length = value.getBytes("UTF-8").length;
                // Always fails here with a NullPointerException.
                throw null;
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException("UTF-8 not supported", e);
            }
        } catch (Throwable thrown) {
            // Checked exceptions leave this method undeclared, through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast a no-op, so the original exception propagates unchanged. The
        // return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
