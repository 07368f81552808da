/*
 * Base type for work the executor runs. Subclasses supply an asynchronous call, a blocking call
 * and an identity string. This class keeps the user the executor must be logged in as, plus a try
 * count, a status starting at Scheduled, and a message.
 */
package com.sap.sbo.schedulejob.service;

import com.sap.sbo.servicelayerclient.AsyncServiceLayerClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.concurrent.FutureCallback;

public abstract class Task {

	/**
	 * Called only when the executor already holds a session for this task's login user.
	 */
	abstract Future<HttpResponse> runAsync(AsyncServiceLayerClient slClient, FutureCallback<HttpResponse> callback) throws UnsupportedEncodingException;

	abstract HttpResponse runSync(AsyncServiceLayerClient slClient, HttpClient client) throws ClientProtocolException, IOException;

	abstract String getIdentity();

	/**
	 * The executor compares this with its current user, ignoring case, to decide whether to reuse
	 * the session or log out first.
	 */
	private String loginUser = "";

	/**
	 * Not read or changed by any code here.
	 */
	private int tried = 0;

	private TaskStatus status = TaskStatus.Scheduled;

	private String message = "";

	public String getLoginUser() {
		return loginUser;
	}

	public void setLoginUser(String loginUser) {
		this.loginUser = loginUser;
	}

	public int getTried() {
		return tried;
	}

	public void setTried(int tried) {
		this.tried = tried;
	}

	public TaskStatus getStatus() {
		return status;
	}

	public void setStatus(TaskStatus status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
