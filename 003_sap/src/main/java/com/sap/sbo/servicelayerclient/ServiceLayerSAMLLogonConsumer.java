/*
 * An asynchronous consumer for SAML logon. It records whether the first response had status 200 or
 * 302 and collects that response's body as characters. When the result is built, doSAMLSync
 * replays the collected body as UTF-8 to AsyncServiceLayerClient.doSAMLSync over a new synchronous
 * client. doSAMLAsync instead chains four requests on the shared context: SLD impersonation, the
 * SSO request, the ACS post and the company-info post. Each step waits on its future and stops at
 * the first failure. The callbacks share sb, responseValid and result, and buildResult relies on
 * onResponseReceived and onCharReceived having run before it.
 */
package com.sap.sbo.servicelayerclient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sap.b1.sld.client.impl.HttpClientCustomBuilder;
import com.sap.b1.sld.common.utils.SAMLSPBackendHelper;
import com.sap.sbo.sldclient.SLDClientCreator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.client.methods.AsyncCharConsumer;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceLayerSAMLLogonConsumer extends AsyncCharConsumer<Boolean> {

	protected static final Logger logger = LoggerFactory.getLogger(AsyncServiceLayerClient.class);

	private HttpContext context;
	private CloseableHttpAsyncClient asyncHttpClient;
	private String server = "";
	private String company = "";
	private String sboUser = "";

	private String samlUrl = "";
	/**
	 * A value of 0 leaves the Language field out of the company-info post.
	 */
	private Integer language = 0;

	/**
	 * The value buildResult returns; it becomes true only when a SAML sequence succeeds.
	 */
	private boolean result;
	/**
	 * Set once the first response has status 200 or 302; it is never reset to false.
	 */
	private boolean responseValid;

	/**
	 * Holds the whole response body, because it can arrive across several onCharReceived calls.
	 */
	private StringBuilder sb;

	ServiceLayerSAMLLogonConsumer(HttpContext context, CloseableHttpAsyncClient asyncHttpClient, String samlUrl, String server, String company,
			String sbouser, Integer language) {
		super();
		this.result = false;
		this.responseValid = false;

		this.sb = new StringBuilder();
		this.context = context;
		this.asyncHttpClient = asyncHttpClient;

		this.samlUrl = samlUrl;
		this.server = server;
		this.company = company;
		this.sboUser = sbouser;
		this.language = language;
	}

	@Override
	protected Boolean buildResult(HttpContext httpContext) throws IOException {
		// When the first response was not 200 or 302, no SAML exchange runs and false is returned.
		if (responseValid) {
			doSAMLSync();
		}
		return this.result;
	}

	private HttpPost preparePutCompanyInfoRequest() throws InterruptedException, ExecutionException, UnsupportedEncodingException {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserName", this.sboUser);
		parameters.put("CompanyDB", this.company);
		if (this.language.intValue() != 0) {
			parameters.put("Language", this.language.toString());
		}
		// The company-info post goes to samlUrl, the same endpoint used for the SAML exchange.
		HttpPost request = new HttpPost(this.samlUrl);
		Gson gson = new GsonBuilder().create();
		request.setEntity(new StringEntity(gson.toJson(parameters)));
		request.setHeader("Content-Type", "text/plain;charset=UTF-8");

		return request;
	}

	protected void doSAMLSync() throws IOException {
		// The client exists only for this exchange and is closed in the finally block; an
		// exception from the exchange is logged and leaves result false.
		CloseableHttpClient httpclient = HttpClientCustomBuilder.initHttpClient(true);
		try {
			// The collected characters are turned back into UTF-8 bytes so they can be read as the
			// SSO response body.
			this.result = AsyncServiceLayerClient.doSAMLSync(httpclient, context,
					new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8)), this.samlUrl, this.server, this.company, this.sboUser,
					this.language);
		} catch (Exception e) {
			logger.error("doSAMLSync failed", e);
		} finally {
			if (httpclient != null) {
				httpclient.close();
			}
		}

	}

	protected void doSAMLAsync() {
		try {
			InputStream body = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
			HttpPost samlRequest = SAMLSPBackendHelper.prepareSSORequest(body);
			// Keeps only the scheme and authority of the SSO request URI and appends the fixed SLD
			// path, so any path or query of that URI is dropped.
			String sldUrl = samlRequest.getURI().getScheme() + "://" + samlRequest.getURI().getAuthority() + "/sld/sld0100.svc";
			HttpPost impersonateloginRequest = SLDClientCreator.createImpersonateRequest(sldUrl, server, company, sboUser);

			// A null callback means the future is awaited with get(); all steps share context, so
			// cookies from each response reach the next request.
			Future<HttpResponse> loginResponseFuture = asyncHttpClient.execute(impersonateloginRequest, context, null);

			HttpResponse loginResponse = loginResponseFuture.get();
			// On failed impersonation the method returns with result still false.
			if (!SLDClientCreator.checkImpersonateLoginSucceed(loginResponse)) {
				return;
			}

			Future<HttpResponse> samlResponseFuture = asyncHttpClient.execute(samlRequest, context, null);
			HttpResponse samlResponse = samlResponseFuture.get();
			if (!isResponseValid(samlResponse)) {
				return;
			}

			// The ACS request is built from the SSO response, so it must follow the SSO step.
			HttpPost AcsRequest = SAMLSPBackendHelper.prepareACSRequest(samlResponse);
			Future<HttpResponse> AcsFuture = asyncHttpClient.execute(AcsRequest, context, null);
			if (!isResponseValid(AcsFuture.get())) {
				return;
			}

			HttpPost putCompanyInfoRequest = this.preparePutCompanyInfoRequest();
			Future<HttpResponse> loginCompanyFuture = asyncHttpClient.execute(putCompanyInfoRequest, context, null);
			if (!isResponseValid(loginCompanyFuture.get())) {
				return;
			}
			// Reached only when all four steps passed.
			this.result = true;

		} catch (Exception e) {
			logger.error("doSAMLASync failed", e);
		}

	}

	/**
	 * Status 302 counts as success just like 200; a null response counts as failure.
	 */
	private boolean isResponseValid(HttpResponse response) {
		if (response != null && (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
				|| response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY)) {
			return true;
		}
		return false;
	}

	@Override
	protected void onResponseReceived(HttpResponse response) throws HttpException, IOException {
		// Only the status is checked here; the body is collected afterwards in onCharReceived.
		if (isResponseValid(response)) {
			this.responseValid = true;
		}
	}

	@Override
	protected void releaseResources() {

	}

	@Override
	protected void onCharReceived(CharBuffer buf, IOControl ioControl) throws IOException {
		// get() advances the buffer position, so the loop drains every character that was
		// delivered.
		while (buf.hasRemaining()) {
			sb.append(buf.get());
		}
	}

}
