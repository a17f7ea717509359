/*
 * X509TrustManager whose client and server check methods return without throwing for any chain,
 * and whose accepted-issuer list is null.
 */
package br.telnerio.ewok.commons.util;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class TrustAllCerts implements X509TrustManager {

	public void checkClientTrusted(X509Certificate[] chan, String type) {
	}

	public void checkServerTrusted(X509Certificate[] chan, String type) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
