/*
 * A Task that asks the service layer to run a job callback, synchronously or asynchronously. It
 * sends the job id, job type, callback type, the task's current status value and the parameter
 * string encoded as Base64.
 */
package com.sap.sbo.schedulejob.service;

import com.sap.sbo.servicelayerclient.AsyncServiceLayerClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.concurrent.FutureCallback;

public class JobCallback extends Task {
    /**
     * Defaults of 0 and empty strings apply until the setters are called; only params is guarded
     * against null.
     */
    private int jobId = 0;
    private String jobType = "";
    private String callbackType = "";
    private String params = "";


    public int getJobId() {
        return jobId;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public String getCallbackType() {
        return callbackType;
    }

    public void setCallbackType(String callbackType) {
        this.callbackType = callbackType;
    }

    public String getParams() {
        return params;
    }

    /**
     * Null becomes "", so the encoding in both run methods always has a string, and empty params
     * encode to "".
     */
    public void setParams(String params) {
        if (params == null) {
            this.params = "";
        } else {
            this.params = params;
        }
    }

    /**
     * The identity joins the id and callback type, e.g. job 42 with "End" gives "42-End".
     * ScheduleJobWorker keys running tasks by this value, so the same pair is never run twice at
     * once.
     */
    @Override
    String getIdentity() {
        return Integer.toString(this.jobId) + "-" + this.callbackType;
    }

    @Override
    Future<HttpResponse> runAsync(AsyncServiceLayerClient slClient, FutureCallback<HttpResponse> callback) throws UnsupportedEncodingException {
        // String.getBytes() uses the platform default charset, so non-ASCII params may encode
        // differently between hosts.
        String encodedParams = Base64.getEncoder().encodeToString(this.params.getBytes());
        return slClient.runJobCallback(this.jobId, this.jobType, this.callbackType, this.getStatus().getValue(), encodedParams, callback);
    }


    @Override
    HttpResponse runSync(AsyncServiceLayerClient slClient, HttpClient client) throws ClientProtocolException, IOException {
        String encodedParams = Base64.getEncoder().encodeToString(this.params.getBytes());
        return slClient.runJobCallbackSync(client, this.jobId, this.jobType, this.callbackType, this.getStatus().getValue(), encodedParams);
    }
}
