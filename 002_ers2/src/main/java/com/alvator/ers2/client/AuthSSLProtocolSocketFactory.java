/*
 * Builds a TLS socket factory for mutual authentication. The key managers come from a keystore and
 * the trust managers from a truststore, both read from URLs. Both are built by static helpers
 * before the superclass constructor creates the SSLContext. Socket creation is then inherited
 * unchanged. Any failure while reading or using either store becomes an AuthSSLInitializationError
 * naming that store.
 */
package com.alvator.ers2.client;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * A TLS socket factory that presents the client key from a keystore and trusts
 * the server certificates of a truststore.
 */
public class AuthSSLProtocolSocketFactory extends SelfSignedSSLSocketFactory {

    /**
     * @throws AuthSSLInitializationError when a store can't be read or used
     */
    public AuthSSLProtocolSocketFactory(URL keystoreUrl, String keystorePassword,
            URL truststoreUrl, String truststorePassword) {
        // The helpers are static because they must run inside the super(...) call, before this
        // object exists.
        super(createKeyManagers(keystoreUrl, keystorePassword),
                createTrustManagers(truststoreUrl, truststorePassword));
    }

    private static KeyStore load(URL url, String password) throws Exception {
        // The store type is the JDK default, so the files must be in that format.
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream is = url.openStream();
        try {
            // A null password loads the store without checking its integrity.
            ks.load(is, password != null ? password.toCharArray() : null);
        } finally {
            // Closed in finally so a failed load does not leave the URL stream open.
            is.close();
        }
        return ks;
    }

    private static KeyManager[] createKeyManagers(URL url, String password) {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The same password unlocks both the keystore and the private keys inside it.
            kmf.init(load(url, password), password != null ? password.toCharArray() : null);
            return kmf.getKeyManagers();
        } catch (Exception ex) {
            // Catches every failure, including bad URLs, wrong passwords and corrupt stores; the
            // error message keeps only the store URL and the exception's message.
            throw new AuthSSLInitializationError("Keystore " + url + ": " + ex.getMessage());
        }
    }

    private static TrustManager[] createTrustManagers(URL url, String password) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Every certificate entry in the truststore becomes trusted for checking server
            // chains.
            tmf.init(load(url, password));
            return tmf.getTrustManagers();
        } catch (Exception ex) {
            throw new AuthSSLInitializationError("Truststore " + url + ": " + ex.getMessage());
        }
    }
}
