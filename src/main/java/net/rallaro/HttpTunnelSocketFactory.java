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
        Socket socket = null;
        try {
            wm proxyConfig = this.proxyConfig;
            socket = new Socket(proxyConfig.a, proxyConfig.b);
            StringBuilder request = new StringBuilder("CONNECT ").append(host).append(":").append(port);
            request.append(" HTTP/1.1\r\nHost: ").append(host).append(":").append(port);
            if (!((String) proxyConfig.d).isEmpty()) {
                String value = (String) proxyConfig.d + ":" + (String) proxyConfig.e;
                request.append("\r\nProxy-Authorization: Basic ")
                        .append(Base64.encodeToString(value.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            request.append("\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes("UTF-8"));
            out.flush();
            readResponse(socket.getInputStream(), proxyConfig.a);
            return socket;
        } catch (Throwable thrown) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
            // Checked exceptions leave this method undeclared, through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads the proxy's answer up to the empty line, byte by byte so that nothing after it is
     * taken, and fails unless its status line is 200. Gives back the status line.
     */
    static String readResponse(InputStream in, String proxyhost) throws IOException {
        StringBuilder got = new StringBuilder(100);
        int nlchars = 0;
        while (nlchars < 4) {
            int c = in.read();
            if (c < 0) {
                throw new IC("Connection closed by " + proxyhost, 2);
            }
            got.append((char) c);
            if (got.length() > 1024) {
                throw new IC("Received header of >1024 characters from " + proxyhost, 2);
            }
            if ((nlchars == 0 || nlchars == 2) && c == '\r') {
                nlchars++;
            } else if ((nlchars == 1 || nlchars == 3) && c == '\n') {
                nlchars++;
            } else {
                nlchars = c == '\r' ? 1 : 0;
            }
        }
        String response = got.substring(0, got.indexOf("\r\n"));
        Matcher m = RESPONSE.matcher(response);
        if (!m.matches()) {
            throw new IC("Unexpected proxy response from " + proxyhost + ": " + response, 2);
        }
        if (Integer.parseInt(m.group(1)) != 200) {
            throw new IC(response, 2);
        }
        return response;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast a no-op, so the original exception propagates unchanged. The
        // return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
