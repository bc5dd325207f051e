package ru.jalnezo.simedpatientcommon;

import android.content.Context;

import java.security.KeyStore;

import javax.net.ssl.TrustManagerFactory;

/**
 * Trust managers for the payment page's WebView (OrderPaymentActivity): an untrusted certificate
 * of the acquiring page is checked against them. The app carries no certificates of its own, so
 * the trust store is the system's.
 */
public class TrustManagersFactory {
    public TrustManagerFactory initTrustStore(Context context) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return factory;
        } catch (Exception e) {
            throw new IllegalStateException("Trust store unavailable", e);
        }
    }
}
