/*
 * Stand-in for khandroid's repackaged Apache HttpClient (khandroid.ext.apache.http.conn.ssl, not
 * served by the registry): checks that a server's certificate names the host connected to.
 */
package khandroid.ext.apache.http.conn.ssl;

import java.io.IOException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocket;

public interface X509HostnameVerifier extends HostnameVerifier {
	/**
	 * Completes the socket's handshake and checks the peer's certificate against the host.
	 *
	 * @throws IOException when the handshake fails or the certificate does not name the host
	 */
	void verify(String host, SSLSocket ssl) throws IOException;
}
