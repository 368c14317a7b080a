/*
 * Wraps an SSLContext's socket factory so that sockets created through it enable only TLSv1,
 * TLSv1.1 and TLSv1.2. Of those, only the ones the context supports are kept. The allowed list is
 * computed once in the constructor, and each createSocket overload delegates and then applies it.
 * Cipher suites pass through unchanged.
 */
package api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocket factory to only use TLS protocol
 *
 */
public class TlsSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory delegate;
    private String[] protocols;

    public TlsSocketFactory(SSLContext context) {
        delegate = context.getSocketFactory();
        // This filters the context's supported protocols and keeps their order. For example,
        // {SSLv3, TLSv1, TLSv1.2, TLSv1.3} becomes {TLSv1, TLSv1.2}, so SSLv3 and TLSv1.3 are both
        // left out. If none match, the array is empty.
        String[] supportedProtocols = context.getSupportedSSLParameters().getProtocols();
        List<String> protocols = new ArrayList<>();
        for (String supportedProtocol : supportedProtocols) {
            if ("TLSv1".equals(supportedProtocol) || "TLSv1.1".equals(supportedProtocol) || "TLSv1.2".equals(supportedProtocol)) {
                protocols.add(supportedProtocol);
            }
        }
        this.protocols = new String[protocols.size()];
        protocols.toArray(this.protocols);
    }

    private Socket enableProtocols(Socket socket) {
        // Sockets that are not SSLSockets are returned without any protocol change.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(protocols);
        }
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // A socket layered over an existing connection is restricted in the same way as a freshly
        // opened one.
        return enableProtocols(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Cipher suite choice is left entirely to the wrapped factory.
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
