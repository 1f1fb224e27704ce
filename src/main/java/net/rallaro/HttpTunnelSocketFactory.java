/*
 * Opens a TCP connection to a proxy taken from a shared configuration, asks it with an HTTP
 * CONNECT request to tunnel to the given host and port, and hands back that same socket once the
 * proxy answers with status 200. Each createSocket overload funnels into one routine; local
 * address and port arguments are not used, and an address is turned into its textual form first.
 * Failures surface as unchecked throws, so callers see checked exceptions without them being
 * declared.
 */
package net.rallaro;

import android.util.Base64;

import com.google.android.gms.internal.ads.IC;
import com.google.android.gms.internal.ads.wm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;

/**
 * Socket factory that connects to destinations through an HTTP tunnel.
 */
public final class HttpTunnelSocketFactory extends SocketFactory {
    /**
     * Matches a status line such as HTTP/1.1 200 Connection established; group 1 holds the numeric
     * code and group 2 the rest.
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
        return connectTunnel(host, port);
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) {
        return connectTunnel(host.getHostAddress(), port);
    }

    @Override
    public final Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort) {
        return connectTunnel(host.getHostAddress(), port);
    }

    public final Socket connectTunnel(String host, int port) {
        try {
            Socket socket = new Socket(proxyConfig.a, proxyConfig.b);
            // For host example.com and port 443 the request reads CONNECT example.com:443
            // HTTP/1.1, then a Host line with the same pair, a Basic Proxy-Authorization line
            // carrying the Base64 of the two config values joined by a colon, and an empty line.
            StringBuilder request = new StringBuilder("CONNECT ").append(host).append(":").append(port);
            String credentials = proxyConfig.d + ":" + proxyConfig.e;
            request.append(" HTTP/1.1\r\nHost: ").append(host).append(":").append(port)
                    .append("\r\nProxy-Authorization: Basic ")
                    .append(Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP))
                    .append("\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes("UTF-8"));
            out.flush();
            // The response must be consumed before the socket is returned, so the caller's first
            // read gets tunnel data and not proxy headers; a non-200 answer throws instead.
            readResponse(socket.getInputStream(), proxyConfig.a);
            return socket;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Takes the proxy's answer off the stream up to its empty line, one byte at a time so that
     * the tunnel's first bytes stay unread, and gives back its status line when that says 200.
     */
    static String readResponse(InputStream in, String proxyHost) throws IOException {
        StringBuilder answer = new StringBuilder();
        while (answer.indexOf("\r\n\r\n") < 0) {
            int b = in.read();
            if (b < 0) {
                throw new IC(proxyHost + " hung up before its answer ended", 2);
            }
            answer.append((char) b);
        }
        String statusLine = answer.substring(0, answer.indexOf("\r\n"));
        Matcher status = RESPONSE.matcher(statusLine);
        if (!status.matches() || !status.group(1).equals("200")) {
            throw new IC(statusLine, 2);
        }
        return statusLine;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
