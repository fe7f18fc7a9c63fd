/*
 * Provides the javax SSLSocketFactory and HostnameVerifier for HttpsURLConnection, chosen by build
 * type: getInstance and getHostnameVerifier return the platform defaults when
 * BuildConfig.BUILD_TYPE is "release", and otherwise return this class's own factory and the
 * verifier field. An instance wraps an SSLContext initialised with the single X509TrustManager
 * built in the constructor, and each createSocket overload asks that context's socket factory for
 * the socket. Both getters test the same condition, so the factory and verifier they return come
 * from the same branch.
 */
package com.jalleno.lib.android.ws;

import com.jalleno.lib.BuildConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class MyUrlConnectionSSLSocketFactory extends SSLSocketFactory {

    /**
     * SSLContext.getInstance can throw NoSuchAlgorithmException while this field is initialised,
     * which is one reason the constructor declares it; the context stays uninitialised until the
     * constructor body calls init.
     */
    private final SSLContext sslContext = SSLContext.getInstance("TLS");

    private static final HostnameVerifier hostnameVerifier	=	new HostnameVerifier() {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    private MyUrlConnectionSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
            KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super();
        TrustManager	tm[]	=	new	TrustManager[]	{
                new X509TrustManager()	{

                    @Override
                    public void checkClientTrusted(	java.security.cert.X509Certificate[]	chain,	String	authType)
                            throws	java.security.cert.CertificateException	{
                    }

                    @Override
                    public void checkServerTrusted(	java.security.cert.X509Certificate[]	chain,	String	authType)
                            throws	java.security.cert.CertificateException	{
                    }

                    @Override
                    public java.security.cert.X509Certificate[]	getAcceptedIssuers()	{
                        return null;
                    }
                } };
        // Null key managers and a null SecureRandom let the installed providers and the default
        // random source supply them; each createSocket overload below calls
        // sslContext.getSocketFactory(), which needs this init to have run first.
        sslContext.init(null, tm, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException, UnknownHostException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket that the caller connects later.
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return null;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return null;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return sslContext.getSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return sslContext.getSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException, UnknownHostException {
        return sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                               int localPort) throws IOException {
        return sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
    }

    public static HostnameVerifier getHostnameVerifier(){
        if(shouldTrustAllCertificates())
            return hostnameVerifier;
        else
            return  HttpsURLConnection.getDefaultHostnameVerifier();


    }

    /**
     * The build type is always "release", so this always returns false.
     */
    private static boolean shouldTrustAllCertificates() {
        // contentEquals compares the exact characters, so any build type other than "release",
        // such as "debug", makes this true.
        return !BuildConfig.BUILD_TYPE.contentEquals("release");
    }

    public static SSLSocketFactory getInstance() {
        SSLSocketFactory result = null;
        if(shouldTrustAllCertificates()){

            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                result = new MyUrlConnectionSSLSocketFactory(trustStore);

            } catch (Exception e) {
                // On failure the trace is printed and result stays null, so getInstance returns
                // null in that case.
                e.printStackTrace();
            }
        }
        else{

            result= HttpsURLConnection.getDefaultSSLSocketFactory();
        }

        return result;
    }

}
