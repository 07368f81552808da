/*
 * Runs one task at a time for one company, keeping a single login session for whichever user it
 * last logged in as. Execute sets the running flag and calls runTask, which takes one of three
 * paths. With no current user, it logs in asynchronously and then runs the task synchronously.
 * With the same user already logged on, it runs the task asynchronously, re-logging in and
 * retrying synchronously on a 401. With a different user, it logs out asynchronously, then logs in
 * and runs synchronously. Every callback clears isRunning, and CheckRunning reports it to pollers.
 * currentB1User and hasLogon are also changed from callback threads.
 */
package com.sap.sbo.schedulejob.service;

import com.sap.b1.sld.client.impl.HttpClientCustomBuilder;
import com.sap.sbo.alert.service.AlertConfig;
import com.sap.sbo.alert.service.AlertUtils;
import com.sap.sbo.mailer.util.DeploymentMode;
import com.sap.sbo.servicelayerclient.AsyncServiceLayerClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class TaskExecutor {

	private AsyncServiceLayerClient	asyncSLClient	= null;
	private String					currentB1User	= "";
	private String					server			= "";
	private String					company			= "";
	/**
	 * True only after the latest login returned true; runTask takes the async reuse path only when
	 * this is set.
	 */
	private boolean					hasLogon		= false;
	private Future<?>				futureTask		= null;
	private int						id				= 0;
	/**
	 * Volatile because client callback threads clear it while other threads poll CheckRunning.
	 */
	private volatile boolean		isRunning		= false;
	protected static final Logger	logger			= LoggerFactory.getLogger(TaskExecutor.class);

    public TaskExecutor(CloseableHttpAsyncClient asyncHttpClient, int id, String slUrl, String server, String company) {
		this.server = server;
		this.company = company;
		this.asyncSLClient = new AsyncServiceLayerClient(asyncHttpClient, slUrl);
		this.id = id;
	}

	public String getIdentity() {
		// Id 4 with user "manager" gives "4(manager)".
		return Integer.toString(this.id) + "(" + this.currentB1User + ")";
	}

	private String formatLog(String log) {
		return String.format("TaskExecutor(%s) on company %s %s", getIdentity(), company, log);
	}

	public void logInfo(String log) {
		logger.info(formatLog(log));
	}

	public void logError(String log) {
		logger.error(formatLog(log));
	}

	public void logError(String log, Exception e) {
		logger.error(formatLog(log), e);
	}

	private Future<Boolean> login(FutureCallback<Boolean> callback) throws UnsupportedEncodingException {
		logInfo("LoginAsync");
		// Takes the SAML login when running on Linux outside hosting mode; otherwise it logs in
		// with a per-user token. Both pass the user's language code.
		if (AlertConfig.getInstance().isLinux() && !DeploymentMode.INSTANCE.isHosting())
			return asyncSLClient.loginSAML(server, company, currentB1User, AlertUtils.getLanguageCode(this.company, this.currentB1User), callback);
		else
			return asyncSLClient.login(company, currentB1User, AlertUtils.getLoginTokenForUser(this.company, this.currentB1User), AlertUtils.getLanguageCode(this.company,
					this.currentB1User), callback);
	}

	/**
	 * Blocking counterpart of login, with the same choice between the SAML and token paths.
	 */
	private Boolean loginSync(HttpClient httpclient) throws ClientProtocolException, UnsupportedOperationException, IOException, SAXException, TransformerException,
			ExecutionException {
		logInfo("LoginSync");
		if (AlertConfig.getInstance().isLinux() && !DeploymentMode.INSTANCE.isHosting())
			return asyncSLClient.loginSAMLSync(httpclient, server, company, currentB1User, AlertUtils.getLanguageCode(this.company, this.currentB1User));
		else
			return asyncSLClient.loginSync(httpclient, company, currentB1User, AlertUtils.getLoginTokenForUser(this.company, this.currentB1User), AlertUtils.getLanguageCode(this.company,
					this.currentB1User));
	}

	private Future<HttpResponse> logout(FutureCallback<HttpResponse> callback) {
		logInfo("Logout");
		return asyncSLClient.logout(callback);
	}

	public String getLoginUser() {
		return this.currentB1User;
	}

	public void Execute(Task task) {

		try {
			// Set before runTask so a poller sees the task as running even if a callback fires at
			// once; the catch resets it because no callback will come.
			this.isRunning = true;
			this.futureTask = runTask(task);
		} catch (Exception e) {
			logError("execute task failed", e);
			this.isRunning = false;
		}
	}

	private void close(CloseableHttpClient httpclient) {
		try {
			// A close failure is only logged, so it never hides the outcome of the task run.
			httpclient.close();
		} catch (Exception e) {
			logError("close httpclient failed", e);
		}
	}

	private void loginAndRunSync(Task task) {
		// A fresh client for each call, closed in the finally below.
		CloseableHttpClient httpclient = HttpClientCustomBuilder.initHttpClient(true);
		try {
			// Cleared first so that, if loginSync throws, the executor is not left marked as
			// logged on.
			this.hasLogon = false;
			this.hasLogon = loginSync(httpclient);
			if (this.hasLogon) {
				logInfo("login succeed and run task sync");
				task.runSync(this.asyncSLClient, httpclient);
			} else {
				logError("login sync return false");
			}
		} catch (Exception e) {
			logError("loginAndRunSync failed", e);
		} finally {
			close(httpclient);
		}
	}

	private Future<?> runTask(Task task) throws UnsupportedEncodingException {
		// An empty user means no session exists yet.
		if (StringUtils.isEmpty(currentB1User)) {
			// Recorded before the login finishes, so a later task for the same user skips this
			// branch even while the login is still in flight.
			currentB1User = task.getLoginUser();
			return login(new FutureCallback<Boolean>() {
				@Override
				public void cancelled() {
					logError("login async cancelled");
					isRunning = false;
				}

				@Override
				public void completed(Boolean loggedIn) {
					hasLogon = loggedIn;
					if (hasLogon) {
						// After an async login the task runs blocking on its own new client, on
						// the callback thread.
						CloseableHttpClient httpclient = HttpClientCustomBuilder.initHttpClient(true);
						try {
							task.runSync(asyncSLClient, httpclient);
						} catch (Exception e) {
							logError("run task sync failed failed", e);
						} finally {
							close(httpclient);
						}
					} else {
						logError("login async failed");
					}
					isRunning = false;
				}

				@Override
				public void failed(Exception e) {
					logError("login async failed", e);
					isRunning = false;
				}
			});
		} else {
			// Matching ignores case, so "Manager" reuses a session opened for "manager".
			if (task.getLoginUser().equalsIgnoreCase(currentB1User) && hasLogon) {
				logInfo("run task async");
				return task.runAsync(this.asyncSLClient, new FutureCallback<HttpResponse>() {
					@Override
					public void cancelled() {
						logError("run task async cancelled");
						isRunning = false;
					}

					@Override
					public void completed(HttpResponse response) {
						// A 401 means the session was lost, so the task logs in again and reruns
						// synchronously before the flag is cleared.
						if (HttpStatus.SC_UNAUTHORIZED == response.getStatusLine().getStatusCode()) {
							logError("run task async not login");
							loginAndRunSync(task);
						} else {
							logInfo("run task async completed");
						}
						isRunning = false;
					}

					@Override
					public void failed(Exception e) {
						logError("run task async failed", e);
						isRunning = false;
					}
				});
			} else {
				// Reached for a different user, or for the same user without a valid logon.
				return logout(new FutureCallback<HttpResponse>() {
					@Override
					public void cancelled() {
						logError("logout async cancelled");
						// Clearing the user sends the next runTask call down the fresh-login
						// branch.
						currentB1User = "";
						isRunning = false;
					}

					@Override
					public void completed(HttpResponse response) {
						// Must be set before loginAndRunSync, because the login reads
						// currentB1User to pick credentials.
						currentB1User = task.getLoginUser();
						loginAndRunSync(task);
						isRunning = false;
					}

					@Override
					public void failed(Exception e) {
						logError("logout async failed", e);
						currentB1User = "";
						isRunning = false;
					}
				});
			}
		}
	}

	public boolean CheckRunning() {
		// Returns false until Execute has stored a future, even if isRunning was set.
		if (this.futureTask != null)
			return this.isRunning;
		else
			return false;
	}
}
