/*
 * Holds a private key and its certificate as read from the keystore, and maps an entry type to its
 * keystore alias: CA to "ewok-ca", any other type to "ewok-ssl".
 */
package br.telnerio.ewok.certificate;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class KeyPairWrapper {

    public enum Type { CA, SSL }

    private final PrivateKey key;
    private final X509Certificate cert;

    public KeyPairWrapper(PrivateKey key, X509Certificate cert) {
        this.key = key;
        this.cert = cert;
    }

    public PrivateKey getKey() {
        return key;
    }

    public X509Certificate getCert() {
        return cert;
    }

    public static String getAlias(Type type) {
        return type == Type.CA ? "ewok-ca" : "ewok-ssl";
    }
}
