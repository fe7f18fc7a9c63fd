/*
 * Stand-in for khandroid's repackaged Apache HttpClient (khandroid.ext.apache.http.conn.ssl, not
 * served by the registry), built on the JDK's SSL classes: an SSL socket factory whose trust
 * strategy is asked first and the default trust managers after it, and which checks each
 * connected host's name with its host name verifier.
 */
package khandroid.ext.apache.http.conn.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Wraps a JDK SSL socket factory so that each socket it creates completes its handshake and has
 * its host name checked before it is returned; a socket whose check throws is closed and the error
 * rethrown. When a trust strategy is given, server chains are put to it first, and the platform's
 * default X.509 trust managers judge only the chains it does not trust.
 */
public class SSLSocketFactory extends javax.net.ssl.SSLSocketFactory {
	/**
	 * Accepts the host when the certificate's DNS or IP subject alternative names (or, without
	 * any, its common name) name it; a "*." wildcard name matches subdomains at any depth.
	 */
	public static final X509HostnameVerifier BROWSER_COMPATIBLE_HOSTNAME_VERIFIER = new BrowserCompatibleHostnameVerifier();

	private final javax.net.ssl.SSLSocketFactory socketFactory;
	private final X509HostnameVerifier hostnameVerifier;

	public SSLSocketFactory(final TrustStrategy trustStrategy, final X509HostnameVerifier hostnameVerifier)
			throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		this(createContext(trustStrategy).getSocketFactory(), hostnameVerifier);
	}

	private SSLSocketFactory(final javax.net.ssl.SSLSocketFactory socketFactory, final X509HostnameVerifier hostnameVerifier) {
		this.socketFactory = socketFactory;
		this.hostnameVerifier = hostnameVerifier;
	}

	/**
	 * @return a factory with the system's default SSL set-up and the browser-compatible verifier
	 */
	public static SSLSocketFactory getSystemSocketFactory() {
		return new SSLSocketFactory((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault(),
				BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	}

	private static SSLContext createContext(final TrustStrategy trustStrategy)
			throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
		final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		final TrustManager[] trustManagers = factory.getTrustManagers();
		for (int i = 0; i < trustManagers.length; i++) {
			if (trustManagers[i] instanceof X509TrustManager) {
				trustManagers[i] = new StrategyTrustManager((X509TrustManager) trustManagers[i], trustStrategy);
			}
		}
		final SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trustManagers, null);
		return context;
	}

	@Override
	public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
		return verified((SSLSocket) socketFactory.createSocket(socket, host, port, autoClose), host);
	}

	@Override
	public Socket createSocket(final String host, final int port) throws IOException {
		return verified((SSLSocket) socketFactory.createSocket(host, port), host);
	}

	@Override
	public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException {
		return verified((SSLSocket) socketFactory.createSocket(host, port, localHost, localPort), host);
	}

	@Override
	public Socket createSocket(final InetAddress host, final int port) throws IOException {
		return verified((SSLSocket) socketFactory.createSocket(host, port), host.getHostName());
	}

	@Override
	public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort)
			throws IOException {
		return verified((SSLSocket) socketFactory.createSocket(address, port, localAddress, localPort), address.getHostName());
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return socketFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return socketFactory.getSupportedCipherSuites();
	}

	private SSLSocket verified(final SSLSocket socket, final String host) throws IOException {
		try {
			hostnameVerifier.verify(host, socket);
			return socket;
		} catch (IOException e) {
			socket.close();
			throw e;
		}
	}

	/**
	 * Trusts a chain the strategy trusts; otherwise the default trust manager decides.
	 */
	private static final class StrategyTrustManager implements X509TrustManager {
		private final X509TrustManager defaultTrustManager;
		private final TrustStrategy trustStrategy;

		StrategyTrustManager(final X509TrustManager defaultTrustManager, final TrustStrategy trustStrategy) {
			this.defaultTrustManager = defaultTrustManager;
			this.trustStrategy = trustStrategy;
		}

		@Override
		public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			defaultTrustManager.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			if (trustStrategy == null || !trustStrategy.isTrusted(chain, authType)) {
				defaultTrustManager.checkServerTrusted(chain, authType);
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return defaultTrustManager.getAcceptedIssuers();
		}
	}

	private static final class BrowserCompatibleHostnameVerifier implements X509HostnameVerifier {
		/** Subject alternative name types: DNS name and IP address */
		private static final int SAN_DNS = 2;
		private static final int SAN_IP = 7;

		@Override
		public void verify(final String host, final SSLSocket ssl) throws IOException {
			ssl.startHandshake();
			final SSLSession session = ssl.getSession();
			if (session == null || !verify(host, session)) {
				throw new SSLPeerUnverifiedException("Host name '" + host + "' does not match the certificate subject");
			}
		}

		@Override
		public boolean verify(final String host, final SSLSession session) {
			try {
				final X509Certificate certificate = (X509Certificate) session.getPeerCertificates()[0];
				for (final String name : names(certificate)) {
					if (matches(host.toLowerCase(Locale.US), name.toLowerCase(Locale.US))) {
						return true;
					}
				}
				return false;
			} catch (SSLException | CertificateParsingException e) {
				return false;
			}
		}

		private static List<String> names(final X509Certificate certificate) throws CertificateParsingException {
			final List<String> names = new ArrayList<>();
			final Collection<List<?>> alternativeNames = certificate.getSubjectAlternativeNames();
			if (alternativeNames != null) {
				for (final List<?> entry : alternativeNames) {
					final int type = (Integer) entry.get(0);
					if (type == SAN_DNS || type == SAN_IP) {
						names.add((String) entry.get(1));
					}
				}
			}
			// Unlike Apache HttpClient's browser-compatible verifier, which matches the host
			// against the first common name together with the alternative names, this stub reads
			// the subject's common names only when the certificate has no DNS or IP alternative
			// names. It then takes every common name it finds, not just the first.
			if (names.isEmpty()) {
				// Without alternative names, the subject's common name is the certificate's name
				for (final String part : certificate.getSubjectX500Principal().getName(X500Principal.RFC2253).split("(?<!\\\\),")) {
					if (part.regionMatches(true, 0, "CN=", 0, 3)) {
						names.add(part.substring(3));
					}
				}
			}
			return names;
		}

		private static boolean matches(final String host, final String name) {
			if (name.startsWith("*.")) {
				final String domain = name.substring(1);
				return host.endsWith(domain) && host.length() > domain.length();
			}
			return host.equals(name);
		}
	}
}
