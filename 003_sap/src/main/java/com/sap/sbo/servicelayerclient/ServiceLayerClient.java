/*
 * Wraps a Service Layer HTTP endpoint. It logs in either by user and password or by SAML plus a
 * company-info post, and it posts schedule-job and alert calls. Every request goes through the one
 * HttpsConnection held in httpProxy, so cookies copied into it by LoginSAML are in place for the
 * putCompanyInfo post that follows. The generic callServiceLayerFunction parses the response into
 * a JsonObject and lets a callback turn status and body into the result. The int variant returns
 * only the HTTP status and can set a read timeout.
 */
package com.sap.sbo.servicelayerclient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sap.b1.sld.common.utils.SAMLSPBackendHelper;
import com.sap.sbo.alert.service.AlertUtils;
import com.sap.sbo.sldclient.HttpsConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.client.protocol.HttpClientContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceLayerClient {
	/**
	 * Always ends in "b1s/v1/" after construction, so endpoint names are appended directly, e.g.
	 * serviceLayerURL + "Login".
	 */
	private String serviceLayerURL;
	protected static final Logger logger = LoggerFactory.getLogger(ServiceLayerClient.class);
	private HttpsConnection httpProxy = new HttpsConnection();

	public ServiceLayerClient(String url) {
		if (url.endsWith("/b1s/v1/")) {
			serviceLayerURL = url;
		} else if (url.endsWith("/b1s/v1")) {
			serviceLayerURL = url + "/";
		} else if (url.endsWith("/")) {
			serviceLayerURL = url + "b1s/v1/";
		} else {
			serviceLayerURL = url + "/b1s/v1/";
		}
	}

	public boolean Login(String company, String user, String password) {
		String url = serviceLayerURL + "Login";
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserName", user);
		parameters.put("Password", password);
		parameters.put("CompanyDB", company);
		// A language code of 0 leaves the Language field out of the request entirely.
		Integer languageCode = AlertUtils.getLanguageCode(company, user);
		if (languageCode.intValue() != 0) {
			parameters.put("Language", languageCode.toString());
		}

		// result is null when the connection could not be opened or the callback threw, and
		// Boolean.TRUE.equals then reports failure.
		Boolean result = callServiceLayerFunction(url, "POST", parameters, new JsonRecievedCallback<Boolean>() {
			@Override
			public Boolean received(final int httpStatusCode, final JsonObject jobj) {
				if (httpStatusCode == HttpStatus.SC_OK) {
					return true;
				} else {
					ServiceLayerClient.logger.error("Login company failed, return " + jobj);
					return false;
				}
			}
		});

		if (Boolean.TRUE.equals(result)) {
			logger.info("Login company" + company + " with user " + user + "successfully.");
		} else {
			logger.error("Login company" + company + " with user " + user + "failed.");
		}
		return Boolean.TRUE.equals(result);
	}

	/**
	 * Because slURL already ends in a slash, this yields e.g. ".../b1s/v1/ssob1s".
	 */
	private String getSAMLUrl(String slURL) {
		return slURL + "ssob1s";
	}

	public boolean LoginSAML(String idpSession, String company, String user) {
		SAMLSPBackendHelper samlHelper = new SAMLSPBackendHelper();
		// Only the cookies of the returned context are used; a null context or cookie store ends
		// the login with false before any Service Layer call.
		HttpClientContext context = samlHelper.loginSPwithSAML(getSAMLUrl(serviceLayerURL), idpSession);
		if (context == null || context.getCookieStore() == null) {
			logger.error("LoginSAML company " + company + " with user " + user + "failed.");
			return false;
		}

		// Replaces the connection's cookies with the SAML session cookies, which is why this must
		// run before putCompanyInfo.
		httpProxy.resetAllCookies(context.getCookieStore().getCookies());

		return putCompanyInfo(company, user);
	}

	public int runScheduleTask(int jobId, String jobType, int taskId, String taskType, String params, int timeout) {
		String url = serviceLayerURL + "ScheduleJobService_RunTask";
		// Object values let Gson write JobId and TaskId as JSON numbers rather than strings.
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("JobId", jobId);
		parameters.put("JobType", jobType);
		parameters.put("TaskId", taskId);
		parameters.put("TaskType", taskType);
		parameters.put("Params", params);

		// Returns the HTTP status, or 0 when the connection did not open or the status could not
		// be read; no callback is involved.
		return callServiceLayerFunction(url, "POST", parameters, null, timeout);
	}

	public int runJobCallback(int jobId, String jobType, String callbackType, String status, String params, int timeout) {
		String url = serviceLayerURL + "ScheduleJobService_RunJobCallback";
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("JobId", jobId);
		parameters.put("JobType", jobType);
		parameters.put("Callback", callbackType);
		parameters.put("Status", status);
		parameters.put("Params", params);

		return callServiceLayerFunction(url, "POST", parameters, null, timeout);
	}

	/**
	 * Second half of the SAML login: it posts the company and user to the same ssob1s endpoint
	 * that the SAML handshake used.
	 */
	private boolean putCompanyInfo(String company, String user) {
		String url = serviceLayerURL + "ssob1s";

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserName", user);
		parameters.put("CompanyDB", company);

		Integer languageCode = AlertUtils.getLanguageCode(company, user);
		if (languageCode.intValue() != 0) {
			parameters.put("Language", languageCode.toString());
		}

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "text/plain;charset=UTF-8");

		Boolean result = callServiceLayerFunction(url, "POST", parameters, headers, new JsonRecievedCallback<Boolean>() {
			@Override
			public Boolean received(final int httpStatusCode, final JsonObject jobj) {
				if (httpStatusCode == HttpStatus.SC_OK) {
					return true;
				} else {
					ServiceLayerClient.logger.error("putCompanyInfo company failed, return " + jobj);
					return false;
				}
			}
		});

		if (Boolean.TRUE.equals(result)) {
			logger.info("putCompanyInfo " + company + " with user " + user + "successfully.");
		} else {
			logger.error("putCompanyInfo " + company + " with user " + user + "failed.");
		}
		return Boolean.TRUE.equals(result);
	}

	public int TriggerAlert() {
		String url = serviceLayerURL + "AlertService_RunAlert";
		Integer result = callServiceLayerFunction(url, "POST", null, new JsonRecievedCallback<Integer>() {
			@Override
			public Integer received(final int httpStatusCode, final JsonObject jobj) {
				// Statuses of 400 and above are only logged as errors; the raw code is still
				// returned to the caller.
				if (httpStatusCode >= 400) {
					logger.error("TriggerAlert error return code:" + httpStatusCode + " response:" + jobj);
				} else {
					logger.info("TriggerAlert return code:" + httpStatusCode + " response:" + jobj);
				}
				return httpStatusCode;
			}
		});

		// -1 when no response could be obtained, as for an unopened connection
		return result != null ? result : -1;
	}

	private <T> T callServiceLayerFunction(String url, String httpMethod, Map<String, String> parameters, JsonRecievedCallback<T> callback) {
		return callServiceLayerFunction(url, httpMethod, parameters, null, callback);
	}

	private <T> T callServiceLayerFunction(String url, String httpMethod, Map<String, String> parameters, HashMap<String, String> headers,
			JsonRecievedCallback<T> callback) {
		InputStream input = null;
		// When open fails nothing is sent and the method returns null.
		if (httpProxy.open(httpMethod, url)) {
			// create parameter data
			byte[] requestData = null;
			Gson gson = new GsonBuilder().create();
			String parameterString = gson.toJson(parameters);
			if (parameterString != null) {
				// UTF-8, as the Content-Type of putCompanyInfo declares
				requestData = parameterString.getBytes(StandardCharsets.UTF_8);
				// Output is enabled only when there is a body to write.
				httpProxy.doOutput(true);
			}
			if (headers != null) {
				httpProxy.setHeaders(headers);
			}
			// send request with parameters
			httpProxy.send(requestData);
			// A null stream skips parsing, and the callback receives a null JsonObject.
			input = httpProxy.getResponse();
			try {
				JsonParser parser = new JsonParser();
				JsonObject jobj = null;
				if (input != null) {
					try {
						jobj = parser.parse(new InputStreamReader(input)).getAsJsonObject();
					} catch (Exception ex) {
						// the response body is not a JSON object
						jobj = null;
					}
				}
				// The callback must be non-null; every caller passes one.
				return callback.received(httpProxy.getStatusCode(), jobj);
			} catch (IOException e) {
				// Reached when reading the status code fails; the method then falls through and
				// returns null.
				logger.error("", e);
			} catch (Exception e) {
				logger.error("", e);
			}
		}
		return null;
	}

	public int callServiceLayerFunction(String url, String httpMethod, Map<String, Object> parameters, HashMap<String, String> headers,
			int readTimeout) {
		// Same request building as the callback variant, but the parameter map holds Object
		// values.
		if (httpProxy.open(httpMethod, url)) {
			byte[] requestData = null;
			Gson gson = new GsonBuilder().create();
			String parameterString = gson.toJson(parameters);
			if (parameterString != null) {
				requestData = parameterString.getBytes(StandardCharsets.UTF_8);
				httpProxy.doOutput(true);
			}
			if (headers != null) {
				httpProxy.setHeaders(headers);
			}
			// A timeout of 0 or less leaves the connection's own read timeout unchanged.
			if (readTimeout > 0) {
				httpProxy.setTimeout(readTimeout);
			}
			httpProxy.send(requestData);
			try {
				// Only the status is read; any response body is ignored.
				return httpProxy.getStatusCode();
			} catch (IOException e) {
				logger.error("callServiceLayerFunction fail to get code", e);
			}
		}
		// 0 is returned when the connection did not open or reading the status failed.
		return 0;
	}

	public static void main(String[] args) {
		// Shows the URL normalisation: the missing trailing slash is added before "Login" is
		// appended.
		ServiceLayerClient slc = new ServiceLayerClient("http://localhost/b1s/v1");
		slc.Login("TEST1", "manager", "1234");

	}

}
