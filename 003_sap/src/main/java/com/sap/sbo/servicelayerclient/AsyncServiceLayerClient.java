/*
 * Sends Service Layer log-in, log-out and schedule-job requests as JSON POSTs. They go either
 * through a shared async client that returns Futures, or through a blocking HttpClient the caller
 * supplies. The constructor normalizes the base URL so it ends in b1s/v1/, and every endpoint name
 * is appended to it. All calls of one instance share one HttpContext whose cookie store holds the
 * session, so cookies set by a log-in go with later calls, and logout replaces the context to drop
 * them. The SAML path chains these steps: an initial PAOS request, SLD impersonation, the SSO and
 * ACS requests, then a company-info post. It stops at the first failed step.
 */
package com.sap.sbo.servicelayerclient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sap.b1.sld.common.utils.SAMLSPBackendHelper;
import com.sap.sbo.sldclient.SLDClientCreator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.xml.transform.TransformerException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.nio.client.methods.HttpAsyncMethods;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class AsyncServiceLayerClient {

	protected static final Logger logger = LoggerFactory.getLogger(AsyncServiceLayerClient.class);

	/**
	 * The shared async client is never closed by this class; its owner closes it.
	 */
	private CloseableHttpAsyncClient httpAsyncClient = null;
	/**
	 * Each instance has its own cookie store here, so several instances on one async client keep
	 * separate sessions. initContext replaces it on construction and after every logout.
	 */
	private HttpContext context;
	private String serviceLayerURL = "";

	private String generateJsonParameters(Map<String, Object> parameters) {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(parameters);
	}
	
	public AsyncServiceLayerClient(CloseableHttpAsyncClient httpAsyncClient, String url) {
		this.httpAsyncClient = httpAsyncClient;
		this.serviceLayerURL = url;
		if (url.endsWith("/b1s/v1/")) {
			serviceLayerURL = url;
		   } else if (url.endsWith("/b1s/v1")) {
			   serviceLayerURL = url + "/";
		   } else if (url.endsWith("/")) {
			   serviceLayerURL = url + "b1s/v1/";
		   } else {
			   serviceLayerURL = url + "/b1s/v1/";
		   }
		// This must run before any request, because every call passes this context.
		initContext();
	}
	
	private void initContext() {
		CookieStore cookieStore = new BasicCookieStore();
		this.context = new BasicHttpContext();
		this.context.setAttribute("http.cookie-store", cookieStore);
	}
	
	private String getSAMLUrl(String slURL) {
		return slURL + "ssob1s";
	}
	
	private HttpPost createRequest(String url, Map<String, Object> payload) throws UnsupportedEncodingException {

		HttpPost request = new HttpPost(url);
		request.setEntity(new StringEntity(generateJsonParameters(payload), StandardCharsets.UTF_8));

		return request;
	}

	/**
	 * Only this path applies the per-request timeouts. Log-in, logout, SAML and the sync calls
	 * rely on the client's defaults.
	 */
	private Future<HttpResponse> post(String url, Map<String, Object> payload, FutureCallback<HttpResponse> callback) throws UnsupportedEncodingException {

		HttpPost request = createRequest(url, payload);
		setRequestTimeout(request);
		return httpAsyncClient.execute(request, context, callback);
	}

	private void setRequestTimeout(HttpRequestBase request) {
		RequestConfig reqConfig = RequestConfig.custom().setConnectionRequestTimeout(0)
				.setConnectTimeout(10000).setSocketTimeout(0).build();
		request.setConfig(reqConfig);
	}
	
	/**
	 * The context is reset whether the call completes, fails or is cancelled, so the old session
	 * cookies are dropped even if the server never answers. The reset runs before the optional
	 * callback, so the callback already sees the fresh context.
	 */
	public Future<HttpResponse> logout(final FutureCallback<HttpResponse> callback) {

		HttpPost request = new HttpPost(serviceLayerURL + "Logout");
		return httpAsyncClient.execute(request, context, new FutureCallback<HttpResponse>() {
			@Override
			public void cancelled() {
				initContext();
				if (callback != null) {
					callback.cancelled();
				}
			}

			@Override
			public void completed(HttpResponse response) {
				initContext();
				if (callback != null) {
					callback.completed(response);
				}
			}

			@Override
			public void failed(Exception exception) {
				initContext();
				if (callback != null) {
					callback.failed(exception);
				}
			}
		});
	}

	/**
	 * languageCode must not be null, because it is unboxed for the comparison, and 0 leaves the
	 * Language field out. ServiceLayerLogonConsumer turns the response into the Boolean result,
	 * and any session cookie lands in this instance's context.
	 */
	public Future<Boolean> login(String company, String username, String password,
			Integer languageCode, FutureCallback<Boolean> callback) throws UnsupportedEncodingException {

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("CompanyDB", company);
		parameters.put("UserName", username);
		parameters.put("Password", password);
		if (languageCode != 0) {
			parameters.put("Language", languageCode.toString());
		}

		String url = serviceLayerURL + "Login";
		HttpPost request = createRequest(url, parameters);
		return httpAsyncClient.execute(HttpAsyncMethods.create(request), new ServiceLayerLogonConsumer(), context, callback);
	}
	
	/**
	 * This does the same log-in on the caller's blocking client, but with this instance's context,
	 * so the session cookie still goes into this instance's cookie store. It returns true only for
	 * HTTP 200.
	 */
	public Boolean loginSync(HttpClient client, String company, String username, String password, Integer languageCode) throws ClientProtocolException, IOException {

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("CompanyDB", company);
		parameters.put("UserName", username);
		parameters.put("Password", password);
		if (languageCode != 0) {
			parameters.put("Language", languageCode.toString());
		}

		String url = serviceLayerURL + "Login";
		HttpPost request = createRequest(url, parameters);
		HttpResponse response = client.execute(request, context);
		// consuming the body gives the connection back to the client's pool
		EntityUtils.consume(response.getEntity());
		if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Starts the SAML exchange with a PAOS request. The consumer is given the context, client and
	 * SAML URL so it can issue the remaining steps itself and complete the Boolean future.
	 */
	public Future<Boolean> loginSAML(String server, String company, String username, Integer languageCode, FutureCallback<Boolean> callback){
		
		String samlURL = getSAMLUrl(serviceLayerURL);
		HttpPost initalRequest = SAMLSPBackendHelper.createPAOSRequest(samlURL);
		ServiceLayerSAMLLogonConsumer consumer = new ServiceLayerSAMLLogonConsumer(context, httpAsyncClient, samlURL, server, company, username, languageCode);
		return httpAsyncClient.execute(HttpAsyncMethods.create(initalRequest), consumer, context, callback);
	}
	
    /**
     * The body is consumed in finally, so the connection is released even when the success check
     * throws.
     */
    private static boolean impersonateLogin(HttpClient httpclient, HttpContext localcontext, String sldUrl,
	        String server, String company, String sboUser) throws IOException {
	      HttpPost impersonateloginRequest = SLDClientCreator.createImpersonateRequest(sldUrl, server, company, sboUser);
	      HttpResponse loginResponse = httpclient.execute(impersonateloginRequest, localcontext);
	      try {
	        return SLDClientCreator.checkImpersonateLoginSucceed(loginResponse);
	      } finally {
	        EntityUtils.consume(loginResponse.getEntity());
	      }
     }
	
	/**
	 * A 302 redirect is accepted as well as 200, and a null response counts as failure.
	 */
	private static boolean isResponseValid(HttpResponse response){
        if (response != null && (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK || response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY)) {
	    	return true;
        }
        else {
        	return false;
        }
	}
	
	/**
	 * The whole initial response body is buffered into memory before the SSO request is built from
	 * it, and the same context carries cookies through every later step.
	 */
	public Boolean loginSAMLSync(HttpClient httpclient, String server, String company, String username, Integer language) throws ClientProtocolException, IOException, UnsupportedOperationException, SAXException, TransformerException, ExecutionException{
		
		String samlURL = getSAMLUrl(serviceLayerURL);
		HttpPost initalRequest = SAMLSPBackendHelper.createPAOSRequest(samlURL);
		HttpResponse intResponse = httpclient.execute(initalRequest, context);
		return doSAMLSync(httpclient, context, new ByteArrayInputStream(EntityUtils.toByteArray(intResponse.getEntity())), samlURL, server, company, username, language);
	}

	/**
	 * Every step runs on localcontext, so cookies set by one step go with the next. Each failed
	 * check returns false, while I/O and parsing errors propagate to the caller.
	 */
	public static Boolean doSAMLSync(HttpClient httpclient, HttpContext localcontext, InputStream initResponse, String samlUrl, String server, String company, String sbouser, Integer language) throws IOException, UnsupportedOperationException, SAXException, TransformerException, ExecutionException {
		HttpPost samlRequest = SAMLSPBackendHelper.prepareSSORequest(initResponse);
		String sldUrl = samlRequest.getURI().getScheme() + "://" + samlRequest.getURI().getAuthority()
            + "/sld/sld0100.svc";
		
		 if (!impersonateLogin(httpclient, localcontext, sldUrl, server, company, sbouser)){
			 return false;
		 }
		HttpResponse samlResponse = httpclient.execute(samlRequest, localcontext);
		if (!isResponseValid(samlResponse)){
			EntityUtils.consume(samlResponse.getEntity());
			return false;
		}
		// The ACS request is built from the SAML response before that response's body is consumed
		// below, so the consume has to come after this line.
		HttpResponse acsResponse = httpclient.execute(SAMLSPBackendHelper.prepareACSRequest(samlResponse), localcontext);
		// each body is consumed once read, which gives its connection back to the pool
		EntityUtils.consume(samlResponse.getEntity());
		EntityUtils.consume(acsResponse.getEntity());
		
		if (!isResponseValid(acsResponse)){
			return false;
		}
		
		// The final step posts user, company and optional language to the SAML URL, and its body
		// is consumed before the status check.
		HttpResponse response = httpclient.execute(preparePutCompanyInfoRequest(samlUrl, sbouser, company, language), localcontext);
		EntityUtils.consume(response.getEntity());
		
		if (!isResponseValid(response)){
			return false;
		}
		return true;
	}
	
	/**
	 * Builds a POST, not a PUT, whose JSON body is sent with a text/plain content type. language
	 * must not be null, and 0 leaves it out.
	 */
	private static HttpPost preparePutCompanyInfoRequest(String samlUrl, String sbouser,
	        String company, Integer language) throws ExecutionException, UnsupportedEncodingException {
	      Map<String, String> parameters = new HashMap<String, String>();
	      parameters.put("UserName", sbouser);
	      parameters.put("CompanyDB", company);
	      if (language != 0) {
	         parameters.put("Language", language.toString());
	      }
	      HttpPost request = new HttpPost(samlUrl);
	      Gson gson = new GsonBuilder().create();

	      request.setEntity(new StringEntity(gson.toJson(parameters), StandardCharsets.UTF_8));
	      request.setHeader("Content-Type", "text/plain;charset=UTF-8");
	      return request;
	}

	private Map<String, Object> createJobCallbackParams(int jobId, String jobType, String callbackType, String status, String params) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("JobId", jobId);
		parameters.put("JobType", jobType);
		parameters.put("Callback", callbackType);
		parameters.put("Status", status);
		parameters.put("Params", params);
		return parameters;
	}
	
	/**
	 * This async variant goes through post, so the per-request timeouts apply and the callback
	 * receives the raw response.
	 */
	public Future<HttpResponse> runJobCallback(int jobId, String jobType, String callbackType, String status, String params, FutureCallback<HttpResponse> callback) throws UnsupportedEncodingException {
		Map<String, Object> parameters = createJobCallbackParams(jobId, jobType, callbackType, status, params);
		String url = serviceLayerURL + "ScheduleJobService_RunJobCallback";
		return post(url, parameters, callback);
	}
	
	/**
	 * The caller owns the returned response and must consume its entity to free the connection.
	 */
	public HttpResponse runJobCallbackSync(HttpClient client, int jobId, String jobType, String callbackType, String status, String params) throws ClientProtocolException, IOException {
		Map<String, Object> parameters = createJobCallbackParams(jobId, jobType, callbackType, status, params);
		String url = serviceLayerURL + "ScheduleJobService_RunJobCallback";
		return client.execute(createRequest(url, parameters), context);
	}

	private Map<String, Object> createTaskParams(int jobId, String jobType, int taskId, String taskType, String params) {
		Map<String, Object> parameters = new HashMap<String, Object>();
	    parameters.put("JobId", jobId);
		parameters.put("JobType", jobType);
		parameters.put("TaskId", taskId);
		parameters.put("TaskType", taskType);
		parameters.put("Params", params);
		return parameters;
	}
	
	/**
	 * Same path as runJobCallback, but it targets the task endpoint and sends task id and type
	 * instead of callback and status.
	 */
	public Future<HttpResponse> runScheduleTask(int jobId, String jobType, int taskId, String taskType, String params, FutureCallback<HttpResponse> callback) throws UnsupportedEncodingException {
		String url = serviceLayerURL + "ScheduleJobService_RunTask";
		Map<String, Object> parameters = createTaskParams(jobId, jobType, taskId, taskType, params);
		return post(url, parameters, callback);
	}
	
	/**
	 * As with runJobCallbackSync, the caller must consume the returned response's entity.
	 */
	public HttpResponse runScheduleTaskSync(HttpClient client, int jobId, String jobType, int taskId, String taskType, String params) throws ClientProtocolException, IOException {
		String url = serviceLayerURL + "ScheduleJobService_RunTask";
		Map<String, Object> parameters = createTaskParams(jobId, jobType, taskId, taskType, params);
		return client.execute(createRequest(url, parameters), context);
	}
	
	
    /**
     * Manual check: two instances share one async client but keep separate cookie stores and log
     * in concurrently. The first logs out and logs back in, and the second's result is read last.
     */
    public static void main( String[] args ) throws Exception {
    	
    	CloseableHttpAsyncClient asyncHttpClient = AsyncHttpClientCreator.createAsyncClient(true);
		try {
			// The async client must be started before any execute call.
			asyncHttpClient.start();
			// settings point it at a Service Layer, database server and company;
			// the SAML log-on impersonates with the SLD address and service user of the machine configuration
			String slUrl = System.getProperty("sl.url", "https://203.0.113.10:50000");
			String server = System.getProperty("sl.dbserver", "203.0.113.10:30015");
			String company = System.getProperty("sl.company", "CN_0601");
			SLDClientCreator.sldClient();
			
			AsyncServiceLayerClient slClient = new AsyncServiceLayerClient(asyncHttpClient, slUrl);
			AsyncServiceLayerClient slClient2 = new AsyncServiceLayerClient(asyncHttpClient, slUrl);
			// A language code of 0 leaves Language out, and the null callbacks mean the results
			// are read only through the futures.
			Future<Boolean> fb = slClient.loginSAML(server, company, "manager", 0, null);
			Future<Boolean> fb2 = slClient2.loginSAML(server, company, "AlertSvc", 0, null);
			
			Boolean b = fb.get();
			System.out.println(b.toString());
			
			slClient.logout(null).get();
			fb = slClient.loginSAML(server, company, "manager", 0, null);
			b = fb.get();
			System.out.println(b.toString());

			Boolean b2 = fb2.get();
			System.out.println(b2.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// its I/O threads would keep the program running
			AsyncHttpClientCreator.safeCloseAsyncClient(asyncHttpClient);
		}
    }
}
