/*
 * Opens HttpURLConnection objects for Volley with fixed timeouts and, for HTTPS, the supplied
 * socket factory and hostname verifier. The factory is also kept in its own field because
 * createConnection is replaced here and reads it directly.
 */
package com.jalleno.lib.android.volley;

import com.android.volley.toolbox.HurlStack;
import com.jalleno.lib.android.ws.MyUrlConnectionSSLSocketFactory;
import com.jalleno.lib.android.ws.WebServicesRX;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Volley HTTPUrl connection class
 */
public class MyHttpUrlStack extends HurlStack {

    private final SSLSocketFactory sslSocketFactory;

    public MyHttpUrlStack(UrlRewriter urlRewriter, SSLSocketFactory sslSocketFactory) {
        super(urlRewriter, sslSocketFactory);
        this.sslSocketFactory = sslSocketFactory;
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // The "all repeats" service gets a longer read timeout
        if (url.toString().equals(WebServicesRX.getAllRepeatsUrl())) {
            // The 30000 ms read timeout applies only when the whole URL string exactly equals the
            // all-repeats address; any other URL gets 20000 ms.
            connection.setReadTimeout(30000);
        } else {
            connection.setReadTimeout(20000);
        }

        connection.setConnectTimeout(20000);

        // Plain HTTP URLs, or a null factory, keep the platform's default TLS settings.
        if ("https".equals(url.getProtocol()) && sslSocketFactory != null) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            httpsConnection.setSSLSocketFactory(sslSocketFactory);
            httpsConnection.setHostnameVerifier(MyUrlConnectionSSLSocketFactory.getHostnameVerifier());
        }

        return connection;
    }
}
