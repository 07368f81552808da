/*
 * Builds Apache async HTTP clients for Service Layer calls and closes them without throwing.
 * createAsyncClient sets a fresh cookie store, the I/O reactor and the default request timeouts,
 * and for HTTPS adds a TLS strategy from getSSLStrategy. The returned client must be started
 * before requests are executed, and is later passed to safeCloseAsyncClient.
 */
package com.sap.sbo.servicelayerclient;

import com.sap.b1.sld.common.ssl.DefaultKeyStoreProvider;
import com.sap.sbo.alert.service.AlertConfig;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncHttpClientCreator {

protected static final Logger logger = LoggerFactory.getLogger(AsyncHttpClientCreator.class);
	
	private static SSLIOSessionStrategy getSSLStrategy() throws KeyManagementException, NoSuchAlgorithmException,
	KeyStoreException {
		// Without a default key store, init with nulls uses the JVM's default trust managers.
		// Otherwise the certificates in that store are the trust material. Both branches use the
		// default hostname check.
		KeyStore ks = DefaultKeyStoreProvider.getDefaultKeyStore();
		if (ks == null) {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, null);
			// Protocols are limited to TLSv1, TLSv1.1 and TLSv1.2, and the null cipher list keeps
			// the provider's defaults.
			return new SSLIOSessionStrategy(sslContext, new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" }, null,
					SSLIOSessionStrategy.getDefaultHostnameVerifier());
		} else {
			SSLContext sslcontext = SSLContexts.custom().loadTrustMaterial(ks, null).build();
			return new SSLIOSessionStrategy(sslcontext, new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" }, null,
					SSLIOSessionStrategy.getDefaultHostnameVerifier());
		}
	}
	
	public static CloseableHttpAsyncClient createAsyncClient(boolean isHttps) {
		HttpAsyncClientBuilder builder = HttpAsyncClients.custom();;
		builder.setDefaultCookieStore(new BasicCookieStore());
		// The I/O thread count comes from the alert configuration. A socket timeout of 0 means
		// reads never time out, so long-running calls are not cut off.
		IOReactorConfig ioReactorConfig = IOReactorConfig.custom()
				.setIoThreadCount(AlertConfig.getInstance().getAsyncThreadCount())
				.setConnectTimeout(30000)
				.setSoTimeout(0).build();
		// The connection-request timeout and socket timeout of 0 mean no limit, and connecting may
		// take up to 10 s.
		RequestConfig reqConfig = RequestConfig.custom().setConnectionRequestTimeout(0)
				.setConnectTimeout(10000).setSocketTimeout(0).build();
		builder.setDefaultRequestConfig(reqConfig);
		builder.setDefaultIOReactorConfig(ioReactorConfig);	
		if (isHttps) {
			// If the strategy cannot be built, the error is only logged and the client is still
			// returned without this TLS setup.
			try {
				builder.setSSLStrategy(getSSLStrategy());
			}
			catch (Exception e) {
				logger.error("AsyncHttpClientCreator setSSLStrategy failed", e);
			}
		}
		return builder.build();
	}
	
	/**
	 * Null is ignored, and an IOException from close is logged rather than rethrown, so this can
	 * run in finally blocks.
	 */
	public static void safeCloseAsyncClient(CloseableHttpAsyncClient asyncClient) {
		if (asyncClient != null) {
			try {
				asyncClient.close();
			} catch (IOException e) {
				logger.error("AsyncHttpClientCreator close failed", e);
			}
		}
	}
}
