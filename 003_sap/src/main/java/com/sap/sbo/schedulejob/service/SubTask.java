/*
 * Holds one scheduled job task, keyed by job and task numbers, and hands its job type, task type
 * and parameters to the service client when the executor runs it. Both run paths Base64-encode the
 * parameter text on every call, then delegate either to the asynchronous client call with a
 * callback or to the blocking call on a caller-supplied HTTP client. The identity joins the two
 * numbers with a dash.
 */
package com.sap.sbo.schedulejob.service;

import com.sap.sbo.servicelayerclient.AsyncServiceLayerClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.concurrent.FutureCallback;

public class SubTask extends Task {

	private int jobId = 0;

	private int taskId = 0;

	private String jobType = "";

	private String type = "";

	private String params = "";

	/**
	 * Only stored and returned here; neither run path reads it.
	 */
	private Timestamp lastRun;

	/**
	 * Defaults to 20; no code in this class reads it.
	 */
	private int timeout = 20;

	private int preTask = 0;

	private int postTask = 0;

	public int getJobId() {
		return jobId;
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public Timestamp getLastRun() {
		return lastRun;
	}

	public void setLastRun(Timestamp lastRun) {
		this.lastRun = lastRun;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getParams() {
		return params;
	}

	/**
	 * A null is stored as an empty string, so the later params.getBytes() in both run paths never
	 * dereferences null.
	 */
	public void setParams(String params) {
		if (params == null)
			this.params = "";
		else
			this.params = params;
	}

	public int getPreTask() {
		return preTask;
	}

	public void setPreTask(int preTask) {
		this.preTask = preTask;
	}

	public int getPostTask() {
		return postTask;
	}

	public void setPostTask(int postTask) {
		this.postTask = postTask;
	}

	@Override
	String getIdentity() {
		// Job 7, task 3 yields "7-3".
		return Integer.toString(jobId) + "-" + Integer.toString(taskId);
	}

	/**
	 * Returns the client's future at once; the result reaches the caller through the callback.
	 */
	@Override
	Future<HttpResponse> runAsync(AsyncServiceLayerClient slClient, FutureCallback<HttpResponse> callback) throws UnsupportedEncodingException {
		// Encoding happens on each call, so a parameter change between runs is picked up; "ab"
		// becomes "YWI=".
		String encodedParams = Base64.getEncoder().encodeToString(params.getBytes());
		return slClient.runScheduleTask(jobId, jobType, taskId, type, encodedParams, callback);
	}

	/**
	 * Same encoding as the async path, but blocks and lets I/O errors reach the caller.
	 */
	@Override
	HttpResponse runSync(AsyncServiceLayerClient slClient, HttpClient client) throws ClientProtocolException, IOException {
		String encodedParams = Base64.getEncoder().encodeToString(params.getBytes());
		return slClient.runScheduleTaskSync(client, jobId, jobType, taskId, type, encodedParams);
	}
}
