package com.torviro.troopim.Helper;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * The TLS context used for https requests on old releases (API 21 and below): server chains are
 * checked by CustomTrustManager over the platform's trust store.
 */
public class KeyPinStore {
    private static KeyPinStore instance;
    private final SSLContext sslContext;

    public static synchronized KeyPinStore getInstance() throws Exception {
        if (instance == null) {
            instance = new KeyPinStore();
        }
        return instance;
    }

    private KeyPinStore() throws Exception {
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{new CustomTrustManager(null)}, null);
    }

    public SSLContext getContext() {
        return sslContext;
    }
}
