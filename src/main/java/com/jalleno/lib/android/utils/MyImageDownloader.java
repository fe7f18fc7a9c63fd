/*
 * Image downloader for Universal Image Loader that percent-encodes the URL before opening it.
 * HTTPS connections are routed through the socket factory and hostname verifier supplied by
 * MyUrlConnectionSSLSocketFactory, and the connect and read timeouts come from the base class
 * fields.
 */
package com.jalleno.lib.android.utils;

import android.content.Context;
import android.net.Uri;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.jalleno.lib.android.ws.MyUrlConnectionSSLSocketFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class MyImageDownloader extends BaseImageDownloader {

	private final SSLSocketFactory sf = MyUrlConnectionSSLSocketFactory
			.getInstance();

	public MyImageDownloader(Context context) {
		super(context);
	}

	public MyImageDownloader(Context context, int connectTimeout,
			int readTimeout) {
		super(context, connectTimeout, readTimeout);
	}

	@Override
	protected HttpURLConnection createConnection(String url, Object extra)
			throws IOException {
		// Characters listed in the second argument are kept as they are, so a space becomes %20
		// while existing % escapes and URL delimiters are left untouched.
		String encodedUrl = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
		HttpURLConnection conn = (HttpURLConnection) new URL(encodedUrl)
				.openConnection();
		if (conn instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
			httpsConn.setSSLSocketFactory(sf);
			httpsConn
					.setHostnameVerifier(MyUrlConnectionSSLSocketFactory
							.getHostnameVerifier());
		}
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		return conn;
	}
}
