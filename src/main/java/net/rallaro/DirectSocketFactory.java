/*
 * Opens plain TCP sockets by host name or by address, with the option of binding to a chosen local
 * address and port.
 */
package net.rallaro;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Alternative socket factory to the normal one used by sockets.
 * <p>
 * This factory avoids using proxy defined by network properties.
 */
public final class DirectSocketFactory extends SocketFactory {
    /**
     * Passing this to the Socket constructor makes the connection go straight to the host, without
     * any proxy that the platform or system properties may name.
     */
    private static final Proxy DIRECT_PROXY = Proxy.NO_PROXY;

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        Socket socket = new Socket(DIRECT_PROXY);
        socket.connect(new InetSocketAddress(host, port));
        return socket;
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        // With a local address and port, the socket is built by the standard constructor, which
        // binds locally and connects at once.
        return new Socket(host, port, localAddress, localPort);
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = new Socket(DIRECT_PROXY);
        socket.connect(new InetSocketAddress(host, port));
        return socket;
    }

    @Override
    public final Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort) throws IOException {
        return new Socket(host, port, localAddress, localPort);
    }
}
