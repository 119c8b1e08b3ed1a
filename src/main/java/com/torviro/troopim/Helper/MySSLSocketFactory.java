/*
 * Wraps another SSLSocketFactory, passing the cipher-suite queries and every createSocket overload
 * through to it. Each socket it creates then goes through enableTLSOnSocket, which sets the
 * enabled protocols to TLSv1.1 and TLSv1.2 when the socket supports either; any other socket is
 * returned unchanged.
 */
package com.torviro.troopim.Helper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory internalSSLSocketFactory;


    /**
     * Only stores the wrapped factory; the body itself throws none of the declared checked
     * exceptions.
     */
    public MySSLSocketFactory(SSLSocketFactory internalSSLSocketFactory) throws KeyManagementException, NoSuchAlgorithmException {
        this.internalSSLSocketFactory = internalSSLSocketFactory;

    }


    @Override
    public String[] getDefaultCipherSuites() {
        return internalSSLSocketFactory.getDefaultCipherSuites();
    }


    @Override
    public String[] getSupportedCipherSuites() {
        return internalSSLSocketFactory.getSupportedCipherSuites();
    }


    @Override
    public Socket createSocket(Socket socket, String s, int i, boolean b) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(socket, s, i, b));
    }


    @Override
    public Socket createSocket(String s, int i) throws IOException, UnknownHostException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(s, i));
    }


    @Override
    public Socket createSocket(String s, int i, InetAddress inetAddress, int i2) throws IOException, UnknownHostException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(s, i, inetAddress, i2));
    }


    @Override
    public Socket createSocket(InetAddress inetAddress, int i) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(inetAddress, i));

    }


    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
    }


    /**
     * Null and non-SSL sockets pass through; for SSL sockets the enabled list is replaced, which
     * turns off any protocol outside the two named.
     */
    private static Socket enableTLSOnSocket(Socket socket) {
        if (socket != null && (socket instanceof SSLSocket)) {
            SSLSocket sSLSocket = (SSLSocket) socket;
            if (isTLSServerEnabled(sSLSocket)) {
                sSLSocket.setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
            }
        }
        return socket;
    }

    /**
     * True when at least one of the two versions is supported; the other need not be.
     */
    private static boolean isTLSServerEnabled(SSLSocket sSLSocket) {
        for (String str : sSLSocket.getSupportedProtocols()) {
            if (str.equals("TLSv1.1") || str.equals("TLSv1.2")) {
                return true;
            }
        }
        return false;
    }
}
