/*
 * Holds the fields of one scheduled job with getters and setters and no logic of its own.
 */
package com.sap.sbo.schedulejob.service;

public class ScheduleJob {
    private int id;
    private String description = "";
    /**
     * Starts as TaskStatus.Unknown until a status is set.
     */
    private TaskStatus status = TaskStatus.Unknown;
    /**
     * The strings start empty, but the setters store whatever is passed, including null, unlike
     * JobCallback.setParams.
     */
    private String beginParams = "";
    private String endParams = "";
    private String jobType = "";
    private String callbackUser = "";
    /**
     * Retry counters start at 0; nothing here increments them or checks them against a limit.
     */
    private int beginRetry = 0;
    private int endRetry = 0;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public String getBeginParams() {
        return beginParams;
    }

    public void setBeginParams(String beginParams) {
        this.beginParams = beginParams;
    }

    public String getEndParams() {
        return endParams;
    }

    public void setEndParams(String endParams) {
        this.endParams = endParams;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public String getCallbackUser() {
        return callbackUser;
    }

    public void setCallbackUser(String callbackUser) {
        this.callbackUser = callbackUser;
    }

    public int getBeginRetry() {
        return beginRetry;
    }

    public void setBeginRetry(int beginRetry) {
        this.beginRetry = beginRetry;
    }

    public int getEndRetry() {
        return endRetry;
    }

    public void setEndRetry(int endRetry) {
        this.endRetry = endRetry;
    }
}
