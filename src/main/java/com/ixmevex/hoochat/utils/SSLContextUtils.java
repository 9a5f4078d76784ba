/*
 * Lazily builds, and then caches in static fields, the default X.509 trust manager and a TLS
 * socket factory. getSSLSocketFactory asks getTrustManager for its manager, so both share one
 * trust manager instance. Host names are checked by the verifier that HttpsURLConnection uses by
 * default.
 */
package com.ixmevex.hoochat.utils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The TLS pieces of the API client: the platform's trusted certificates and host name checks.
 */
public class SSLContextUtils {

    /**
     * Set on the first call to getTrustManager and reused after that; it stays null if no X509
     * manager was found.
     */
    private static X509TrustManager trustManager;
    /**
     * Set on the first call to getSSLSocketFactory, under the class lock that both getters take.
     */
    private static SSLSocketFactory socketFactory;

    /**
     * The method is synchronized, so if two threads make the first call at once, only one instance
     * is built and stored.
     */
    public static synchronized X509TrustManager getTrustManager() {
        if (trustManager == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null key store makes the factory fall back to the platform's default set of
                // trusted certificates.
                factory.init((KeyStore) null);
                // If several X509 managers are returned, the last one is kept; if there are none,
                // the field stays null and the next call searches again.
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        trustManager = (X509TrustManager) manager;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return trustManager;
    }

    public static synchronized SSLSocketFactory getSSLSocketFactory() {
        if (socketFactory == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered, and a null random
                // source makes the context use its default one.
                context.init(null, new TrustManager[]{getTrustManager()}, null);
                socketFactory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return socketFactory;
    }

    public static HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
