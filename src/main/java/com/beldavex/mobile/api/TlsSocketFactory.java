/*
 * Wraps another SSLSocketFactory. Every createSocket variant delegates and then passes the result
 * through enableTls, while the cipher suite queries go straight to the delegate. install builds a
 * default TLS context and sets the wrapped factory on an OkHttpClient.
 */
package com.beldavex.mobile.api;

import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Switches on TLS 1.1 and 1.2, which older Android versions support but leave disabled, on every
 * socket the wrapped factory creates.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * setEnabledProtocols replaces the enabled list, so these two become the only protocols
     * enabled on each socket.
     */
    private static final String[] PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    private final SSLSocketFactory delegate;

    public TlsSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Gives the client a factory that enables TLS 1.1 and 1.2. The client keeps its own factory
     * when no TLS context can be had.
     */
    public static void install(OkHttpClient client) {
        // On GeneralSecurityException the catch does nothing, so the client keeps its current
        // factory.
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments make the context use the platform's default key managers, trust
            // managers and random source.
            sslContext.init(null, null, null);
            client.setSslSocketFactory(new TlsSocketFactory(sslContext.getSocketFactory()));
        } catch (GeneralSecurityException e) {
        }
    }

    private Socket enableTls(Socket socket) {
        // A plain socket from the delegate is returned unchanged.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(PROTOCOLS);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s, for example one tunnelled through a
        // proxy.
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }
}
