/*
 * Builds an Apache HttpClient SSL socket factory whose TLS context trusts the platform's default
 * CAs first and falls back to certificates in a supplied key store. The constructor creates both
 * trust managers and initializes sslContext, which both createSocket overrides use.
 * fixHttpsURLConnection can also install that context's factory as the process-wide default for
 * HttpsURLConnection. getKeystoreOfCA and getKeystore build key stores to pass in, and
 * getFixedSocketFactory assembles a factory with the empty store.
 */
package com.torviro.troopim.apiHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

@SuppressWarnings("deprecation")
public class MyCustomSSLFactory extends SSLSocketFactory {
    /**
     * Created among the field initializers, before the constructor body runs; getInstance can
     * throw NoSuchAlgorithmException, which the constructor declares.
     */
    final SSLContext sslContext = SSLContext.getInstance("TLS");

    public MyCustomSSLFactory(final KeyStore keystore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(keystore);

        // Passing null to trustManagerFor loads the platform default trust store. The store
        // manager is built only when the store holds at least one entry, so an empty store leaves
        // no fallback.
        final X509TrustManager defaultTrustManager = trustManagerFor(null);
        final X509TrustManager keystoreTrustManager =
                (keystore != null && keystore.size() > 0) ? trustManagerFor(keystore) : null;

        final TrustManager[] trustManagers = new TrustManager[]{
                new X509TrustManager() {

                    @Override
                    public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
                        defaultTrustManager.checkClientTrusted(arg0, arg1);
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType)
                            throws CertificateException {

                        // A chain rejected by the default CAs gets a second check against the
                        // supplied store. Without a store manager the first rejection is rethrown,
                        // and if the second check fails, its own exception propagates.
                        try {
                            defaultTrustManager.checkServerTrusted(chain, authType);
                        } catch (CertificateException e) {
                            if (keystoreTrustManager == null) {
                                throw e;
                            }
                            keystoreTrustManager.checkServerTrusted(chain, authType);
                        }
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        // Only the default issuers are reported, not the certificates from the
                        // supplied store.
                        return defaultTrustManager.getAcceptedIssuers();
                    }

                }
        };

        // Null key managers mean no client certificate is offered, and a null random source means
        // the default one is used.
        sslContext.init(null, trustManagers, null);
    }

    /**
     * Returns the first X509TrustManager that the default-algorithm factory produces for the given
     * store; a null store means the system default CAs.
     */
    private static X509TrustManager trustManagerFor(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new KeyStoreException("No X509TrustManager available");
    }

    /**
     * Reads one X.509 certificate from the stream, closes the stream, and stores the certificate
     * under the alias ca in a new empty key store of the default type. If parsing fails, the
     * certificate stays null and the error from adding it is caught and printed, so the caller may
     * get a store without the entry, or null.
     */
    public static KeyStore getKeystoreOfCA(InputStream cert) {
        // Load CAs from an InputStream (could be from a resource or ByteArrayInputStream or ...)
        InputStream caInput = null;
        Certificate ca = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            caInput = new BufferedInputStream(cert);
            ca = cf.generateCertificate(caInput);
        } catch (CertificateException e) {
            e.printStackTrace();
        } finally {
            if (caInput != null) {
                try {
                    caInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return keyStore;
    }

    /**
     * Returns a freshly loaded empty key store of the default type, or null if creating it fails.
     */
    public static KeyStore getKeystore() {
        KeyStore trustStore = null;
        try {
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return trustStore;
    }

    /**
     * Combines an empty store with browser-compatible hostname checking. Because the store is
     * empty, the fallback never applies and only the default CAs are trusted. If construction
     * throws, the stock Apache factory is returned instead.
     */
    public static SSLSocketFactory getFixedSocketFactory() {
        SSLSocketFactory socketFactory;
        try {
            socketFactory = new MyCustomSSLFactory(getKeystore());
            socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        } catch (Throwable t) {
            t.printStackTrace();
            socketFactory = SSLSocketFactory.getSocketFactory();
        }
        return socketFactory;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    /**
     * Affects later HttpsURLConnections that do not set their own socket factory.
     */
    public void fixHttpsURLConnection() {
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

}
