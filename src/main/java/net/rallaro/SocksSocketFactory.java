/*
 * Connects to a SOCKS server named by a shared configuration and runs the version 4 or version 5
 * handshake so that the server connects onward to the requested host and port, then returns that
 * socket. The version is fixed at construction and chosen on each call, and local address
 * arguments are ignored. Each handshake builds its requests in one 1024-byte buffer that is reused
 * for replies, and closes the socket before throwing on refusal or I/O failure.
 */
package net.rallaro;

import com.google.android.gms.internal.ads.IC;
import com.google.android.gms.internal.ads.wm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

/**
 * Socket factory that connects to destinations through a SOCKS4 or SOCKS5 server.
 */
public final class SocksSocketFactory extends SocketFactory {
    /**
     * Supplies the proxy host (a), port (b), user (d) and, for version 5, password (e).
     */
    public final wm proxyConfig;
    public final int socksVersion;

    /**
     * Creates a factory that connects to destinations through a SOCKS proxy.
     *
     * @param socksVersion 0 for SOCKS4, any other value for SOCKS5.
     */
    public SocksSocketFactory(wm proxyConfig, int socksVersion) {
        this.socksVersion = socksVersion;
        this.proxyConfig = proxyConfig;
    }

    /**
     * Reads n bytes before returning.
     *
     * @throws IOException if stream terminates early.
     */
    public static void readFully(InputStream in, byte[] b, int n) throws IOException {
        int nread = 0;
        while (nread < n) {
            // One read may return fewer bytes than asked, so this loops until exactly n bytes fill
            // the start of b; end of stream throws IC with code 4.
            int ret = in.read(b, nread, n - nread);
            if (ret <= 0) {
                throw new IC("stream is closed", 4);
            }
            nread += ret;
        }
    }

    @Override
    public final Socket createSocket(String host, int port) throws IC {
        // Version 0 selects SOCKS4; any other value selects SOCKS5.
        return this.socksVersion == 0 ? connectSocks4(host, port) : connectSocks5(host, port);
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
            throws IC {
        return this.socksVersion == 0 ? connectSocks4(host, port) : connectSocks5(host, port);
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IC {
        return this.socksVersion == 0
                ? connectSocks4(host.getHostAddress(), port)
                : connectSocks5(host.getHostAddress(), port);
    }

    @Override
    public final Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort)
            throws IC {
        return this.socksVersion == 0
                ? connectSocks4(host.getHostAddress(), port)
                : connectSocks5(host.getHostAddress(), port);
    }

    /**
     * Sends a version 4 connect request with a locally resolved address and the user name;
     * failures other than runtime exceptions close the socket and become IC with code 3.
     */
    public Socket connectSocks4(String host, int port) {
        Socket socket = null;
        String proxyhost = this.proxyConfig.a;
        int proxyport = this.proxyConfig.b;
        String user = (String) this.proxyConfig.d;
        try {
            socket = new Socket(proxyhost, proxyport);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            socket.setTcpNoDelay(true);
            byte[] buf = new byte[1024];
            int index = 0;

            // socks V4
            buf[index++] = 4;

            // command
            buf[index++] = 1;

            // destination port
            buf[index++] = (byte) (port >>> 8);
            // The port goes out high byte first, so port 443 becomes the bytes 1 and 187.
            buf[index++] = (byte) (port & 0xff);

            try {
                // The request carries a raw address, so the host is resolved here; an unknown host
                // throws IC with code 3.
                InetAddress addr = InetAddress.getByName(host);
                byte[] byteAddress = addr.getAddress();
                for (int i = 0; i < byteAddress.length; i++) {
                    buf[index++] = byteAddress[i];
                }
            } catch (UnknownHostException uhe) {
                throw new IC(3, uhe, uhe.toString());
            }

            System.arraycopy(user.getBytes(), 0, buf, index, user.length());
            index += user.length();
            buf[index++] = 0;
            out.write(buf, 0, index);

            // receive reply
            int len = 6;
            {
                // Reads six of the eight reply bytes: version, status, port and half of the
                // address.
                for (int i = 0; i < len; ) {
                    int j = in.read(buf, i, len - i);
                    if (j <= 0) {
                        throw new IC("stream is closed", 3);
                    }
                    i += j;
                }
            }

            // The first reply byte must be 0, and status 90 means the request was granted.
            if (buf[0] != 0) {
                throw new IC("server returns VN " + buf[0], 3);
            }
            if (buf[1] != 90) {
                try {
                    socket.close();
                } catch (Exception eee) {
                }
                throw new IC("ProxySOCKS4: server returns CD " + buf[1], 3);
            }

            byte[] temp = new byte[2];
            // The last two reply bytes are taken off so that the caller's reads start with
            // destination data.
            in.read(temp, 0, 2);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception e) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception eee) {
                }
            }
            throw sneakyThrow(new IC(e.toString(), 3));
        }
        return socket;
    }

    /**
     * Offers the no-authentication and user/password methods, authenticates if asked, requests a
     * connection by host name and drains the bound address; errors use IC with code 4.
     */
    public Socket connectSocks5(String host, int port) throws IC {
        Socket socket = null;
        String proxyhost = this.proxyConfig.a;
        int proxyport = this.proxyConfig.b;
        String user = (String) this.proxyConfig.d;
        String passwd = (String) this.proxyConfig.e;
        try {
            socket = new Socket(proxyhost, proxyport);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            socket.setTcpNoDelay(true);
            byte[] buf = new byte[1024];
            int index = 0;

            // socks V5
            buf[index++] = 5;

            // 2 methods
            buf[index++] = 2;

            // method 1 : no authentication
            buf[index++] = 0;

            // method 2 : user/password
            buf[index++] = 2;

            // The greeting is five, two, then method codes 0 and 2; the server answers with its
            // version and the method it picked.
            out.write(buf, 0, index);

            // socks V5 reply
            readFully(in, buf, 2);

            // Method 0 needs no further step, method 2 runs the user/password exchange, and 0xff
            // or any other value means no acceptable method, so the socket is closed and IC is
            // thrown.
            switch (buf[1] & 0xff) {
                case 0: // no authentication
                    break;
                case 2: // user/password
                    index = 0;
                    // The sub-request is version 1, a length byte and the user name, then a length
                    // byte and the password; each length is the string's char count and must fit
                    // in one byte.
                    buf[index++] = 1;
                    buf[index++] = (byte) user.length();
                    System.arraycopy(user.getBytes(), 0, buf, index, user.length());
                    index += user.length();
                    buf[index++] = (byte) passwd.length();
                    System.arraycopy(passwd.getBytes(), 0, buf, index, passwd.length());
                    index += passwd.length();
                    out.write(buf, 0, index);

                    // the response
                    // +----+--------+
                    // |VER | STATUS |
                    // +----+--------+
                    // | 1 | 1 |
                    // +----+--------+
                    readFully(in, buf, 2);

                    if (buf[1] != 0) {
                        try {
                            socket.close();
                        } catch (Exception eee) {
                        }
                        throw new IC("fail in SOCKS5 proxy", 4);
                    }
                    break;
                case 0xff:
                default:
                    try {
                        socket.close();
                    } catch (Exception eee) {
                    }
                    throw new IC("fail in SOCKS5 proxy", 4);
            }

            // the connect request like :
            // +----+-----+-------+------+----------+-=---------+
            // |VER | CMD | RSV | ATYP | DST.ADDR | DST.PORT |
            // +----+-----+-------+------+----------+----------+
            // | 1 | 1 | X'00' | 1 | Variable | 2 |
            // +----+-----+-------+------+----------+----------+
            index = 0;
            buf[index++] = 5;
            buf[index++] = 1; // CMD = TCP/IP stream connection
            buf[index++] = 0; // RSV

            // Address type 3 sends the host as a name, so the proxy does the lookup; for
            // example.com the bytes are 5, 1, 0, 3, 11, the eleven name bytes, then the port high
            // byte first.
            byte[] byteName = host.getBytes();
            buf[index++] = 3; // domain name
            buf[index++] = (byte) (byteName.length);
            System.arraycopy(byteName, 0, buf, index, byteName.length);
            index += byteName.length;
            buf[index++] = (byte) (port >>> 8);
            buf[index++] = (byte) (port & 0xff);

            out.write(buf, 0, index);

            // connect reply
            // +----+-----+-------+------+----------+----------+
            // |VER | REP | RSV | ATYP | BND.ADDR | BND.PORT |
            // +----+-----+-------+------+----------+----------+
            // | 1 | 1 | X'00' | 1 | Variable | 2 |
            // +----+-----+-------+------+----------+----------+
            readFully(in, buf, 4);
            // A nonzero REP byte means failure; the socket is closed and the code goes into the
            // message.
            if (buf[1] != 0) {
                try {
                    socket.close();
                } catch (Exception eee) {
                }
                throw new IC("server returns " + buf[1], 4);
            }

            // The bound address is drained by type: type 1 is four bytes plus a two-byte port,
            // type 3 is a length byte then that many bytes plus two, and type 4 is sixteen bytes
            // plus two; other types read nothing.
            switch (buf[3] & 0xff) {
                case 1:
                    readFully(in, buf, 6);
                    break;
                case 3:
                    readFully(in, buf, 1);
                    readFully(in, buf, (buf[0] & 0xff) + 2);
                    break;
                case 4:
                    readFully(in, buf, 18);
                    break;
                default:
            }
        } catch (RuntimeException ex) {
            // Non-runtime exceptions close the socket and become IC with code 4, with the prefix
            // ProxySOCKS5.
            throw ex;
        } catch (Exception e) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception eee) {
                }
            }
            throw new IC(4, e, "ProxySOCKS5: " + e.toString());
        }

        return socket;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
