/*
 * Stand-in for khandroid's repackaged Apache HttpClient (khandroid.ext.apache.http.conn.ssl, not
 * served by the registry): decides whether a server's certificate chain is trusted before the
 * default trust managers are asked.
 */
package khandroid.ext.apache.http.conn.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public interface TrustStrategy {
	/**
	 * @return true to trust the chain outright; false to leave the decision to the default trust
	 *         managers
	 */
	boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException;
}
