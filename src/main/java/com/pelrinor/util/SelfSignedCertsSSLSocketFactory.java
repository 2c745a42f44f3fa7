/*
 * Apache HTTP socket factory whose sockets come from a TLS SSLContext set up in the constructor
 * with the X509TrustManager defined there, not from the parent's own context. getSocketFactory
 * builds one on an empty key store and sets the allow-all host name verifier; if anything throws,
 * it prints the trace and returns the library's default factory.
 */
package com.pelrinor.util;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS socket factory for AQuery that accepts self-signed certificates (any
 * certificate, any host name).
 */
public class SelfSignedCertsSSLSocketFactory extends SSLSocketFactory {

	/**
	 * The field initialiser runs before the constructor body, and its NoSuchAlgorithmException is
	 * covered by the constructor's throws Exception.
	 */
	private SSLContext sslContext = SSLContext.getInstance("TLS");

	/**
	 * Being private, the constructor is reached only through getSocketFactory.
	 */
	private SelfSignedCertsSSLSocketFactory(KeyStore truststore) throws Exception {
		super(truststore);
		TrustManager trustAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		sslContext.init(null, new TrustManager[] { trustAll }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Both overrides take their sockets from the context built in the constructor.
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	/** the factory to give AjaxCallback.setSSF; the default one if it can't be made */
	public static SSLSocketFactory getSocketFactory() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// A KeyStore must be loaded before use; load(null, null) makes it empty.
			trustStore.load(null, null);
			SSLSocketFactory factory = new SelfSignedCertsSSLSocketFactory(trustStore);
			factory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			return factory;
		} catch (Exception e) {
			e.printStackTrace();
			return SSLSocketFactory.getSocketFactory();
		}
	}
}
