/*
 * Supplies an Apache-style SSLSocketFactory for HTTP clients: getSSLSocketFactory tries to build
 * this subclass from the two static fields, a trust strategy and the browser-compatible hostname
 * verifier, and returns the platform's system factory if that construction throws.
 */
package com.jalleno.lib.android.ws;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import khandroid.ext.apache.http.conn.ssl.SSLSocketFactory;
import khandroid.ext.apache.http.conn.ssl.TrustStrategy;
import khandroid.ext.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * TrustStrategy is the strategy for establishing trust to an SSL connection.
 * 
 */
public class MyHttpClientSSLSocketFactory extends SSLSocketFactory {
	/**
	 * Private, so instances come only from getSSLSocketFactory; the superclass constructor is what
	 * may throw the four checked exceptions.
	 */
	private MyHttpClientSSLSocketFactory(TrustStrategy trustStrategy,
			X509HostnameVerifier hostnameVerifier)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(trustStrategy, hostnameVerifier);
	}

	private static final TrustStrategy trustStrategy = new TrustStrategy() {
		@Override
		public boolean isTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			// defer to the default trust managers
			return false;
		}
	};

	private static final X509HostnameVerifier x509HostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

	public static SSLSocketFactory getSSLSocketFactory() {

		SSLSocketFactory result = null;
		try {
			result = new MyHttpClientSSLSocketFactory(trustStrategy,
					x509HostnameVerifier);
		} catch (Exception e) {
			// Any exception from the constructor lands here, so the caller gets the system factory
			// instead of an exception.
			result = SSLSocketFactory.getSystemSocketFactory();
		}
		return result;
	}

}
