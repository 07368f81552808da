/*
 * Serves one company database. It polls TaskScheduler for due tasks and hands them to a fixed pool
 * of TaskExecutors. Each pass drops finished entries from the running-task map, then picks tasks
 * and removes those still running. Tasks over the retry limit or with an unknown user are marked
 * as errors, and as many of the rest as there are free executors are marked running and
 * dispatched. Dispatch prefers an executor already logged in as the task's user, then one with no
 * user, then any free one. The loop ends when the alert manager's schedule-job scheduler shuts
 * down, when a pass finds no tasks, or on an exception.
 */
package com.sap.sbo.schedulejob.service;

import com.sap.sbo.alert.service.AlertConfig;
import com.sap.sbo.alert.service.AlertManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleJobWorker implements Runnable {
    private TaskScheduler scheduler = null;
    private List<TaskExecutor> taskExecutors = new ArrayList<>();
    /**
     * Maps task identity to the executor running it; an entry stays until removeFinishedExecutors
     * sees that executor idle, and while it exists the same task is skipped.
     */
    private ConcurrentHashMap<String, TaskExecutor> taskExecutorMapping = new ConcurrentHashMap<>();
    /**
     * Read once at construction; init creates this many executors numbered from 0. With zero or
     * fewer, tasks are still picked but none is ever run.
     */
    private int executorSize = AlertConfig.getInstance().getConcurrentPerTenant();
    private String slUrl = "";
    private String company = "";
    private String server = "";
    /**
     * A task tried three or more times is marked as an error instead of being run.
     */
    private final int MAX_RETRY = 3;
    private CloseableHttpAsyncClient asyncHttpClient = null;
    protected static final Logger logger = LoggerFactory.getLogger(TaskExecutor.class);

    public ScheduleJobWorker(String server, String companyDB, String slUrl, CloseableHttpAsyncClient asyncHttpClient) {
        this.scheduler = new TaskScheduler(companyDB);
        this.server = server;
        this.company = companyDB;
        this.slUrl = slUrl;
        this.asyncHttpClient = asyncHttpClient;
        init();
    }

    private void init() {
        for (int i = 0; i < this.executorSize; i++) {
            this.taskExecutors.add(new TaskExecutor(this.asyncHttpClient, i, this.slUrl, this.server, this.company));
        }
    }

    private void logInfo(String log) {
        logger.info(String.format("ScheduleJobWorker(%s) %s", this.company, log));
    }

    /**
     * Builds a text report of the map and the pool; iterating the ConcurrentHashMap is weakly
     * consistent, so the report may miss concurrent changes.
     */
    public String getCurrentExecutorsStatus() {
        String result = "Task mapping:\r\n";
        Iterator<Map.Entry<String, TaskExecutor>> it = this.taskExecutorMapping.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TaskExecutor> entry = it.next();
            result += String.format("Task: %s, Executor: %s, CurrentUser: %s, Running: %s\r\n", entry.getKey(), entry.getValue().getIdentity(), entry.getValue().getLoginUser(), Boolean.toString(entry.getValue().CheckRunning()));
        }
        result += "Executors:\r\n";
        for (TaskExecutor exe : this.taskExecutors) {
            result += String.format("Executor: %s, CurrentUser: %s, Running: %s\r\n", exe.getIdentity(), exe.getLoginUser(), Boolean.toString(exe.CheckRunning()));
        }
        return result;
    }

    private void removeFinishedExecutors() {
        Iterator<Map.Entry<String, TaskExecutor>> it = this.taskExecutorMapping.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TaskExecutor> entry = it.next();
            TaskExecutor executor = entry.getValue();
            // Runs at the start of each pass, before new tasks are dispatched, so an executor's
            // old entry is gone before it is reused.
            if (!executor.CheckRunning()) {
                logInfo("Task " + entry.getKey() + " executed and remove from executor " + executor.getIdentity());
                it.remove();
            }
        }
    }

    private List<Task> removeRunningTasks(List<Task> tasks) {
        Iterator<Task> it = tasks.iterator();
        while (it.hasNext()) {
            Task task = it.next();
            if (this.taskExecutorMapping.containsKey(task.getIdentity())) {
                logInfo("task " + task.getIdentity() + " is still running");
                it.remove();
            }
        }
        return tasks;
    }

    private List<Task> popoutMaxRetryTasks(List<Task> tasks) {
        List<Task> maxRetryTasks = new ArrayList<>();
        Iterator<Task> it = tasks.iterator();
        while (it.hasNext()) {
            Task task = it.next();
            if (task.getTried() >= this.MAX_RETRY) {
                it.remove();
                maxRetryTasks.add(task);
                logInfo("task " + task.getIdentity() + " exceed max retry");
            }
        }
        return maxRetryTasks;
    }

    private List<Task> popoutUnknownUserTasks(List<Task> tasks) {
        List<Task> unknownUserTasks = new ArrayList<>();
        Iterator<Task> it = tasks.iterator();
        while (it.hasNext()) {
            Task task = it.next();
            // The marker is compared ignoring case; tasks with it are marked "user not exist" and
            // are never dispatched.
            if (task.getLoginUser().equalsIgnoreCase("Unknown_User_Sign")) {
                it.remove();
                unknownUserTasks.add(task);
                logInfo("task " + task.getIdentity() + " user not exist");
            }
        }
        return unknownUserTasks;
    }

    /**
     * Groups free executors by their current login user, with a null user grouped under "" to mean
     * an executor that has no user yet.
     */
    private HashMap<String, List<TaskExecutor>> getAvaliableExecutorsByUser(List<TaskExecutor> avaliableExecutors) {
        HashMap<String, List<TaskExecutor>> userExecutorMap = new HashMap<>();
        for (TaskExecutor executor : avaliableExecutors) {
            String loginUser = executor.getLoginUser();
            if (loginUser == null) {
                loginUser = "";
            }
            if (userExecutorMap.containsKey(loginUser)) {
                userExecutorMap.get(loginUser).add(executor);
            } else {
                List<TaskExecutor> executors = new ArrayList<TaskExecutor>();
                executors.add(executor);
                userExecutorMap.put(loginUser, executors);
            }
        }
        return userExecutorMap;
    }

    private void executeTask(TaskExecutor executor, Task task) {
        logInfo("send task " + task.getIdentity() + " to executor " + executor.getIdentity());
        executor.Execute(task);
        this.taskExecutorMapping.put(task.getIdentity(), executor);
    }

    private HashMap<String, List<Task>> groupTaskByUser(List<Task> tasks) {
        HashMap<String, List<Task>> taskMap = new HashMap<>();
        for (Task task : tasks) {
            if (taskMap.containsKey(task.getLoginUser())) {
                taskMap.get(task.getLoginUser()).add(task);
            } else {
                List<Task> tasklist = new ArrayList<>();
                tasklist.add(task);
                taskMap.put(task.getLoginUser(), tasklist);
            }
        }
        return taskMap;
    }

    /**
     * For each user, the executors already logged in as that user are used first, then those under
     * "". Because dispatchTasksForce removes what it pairs, later users see only what is left. For
     * example, if user A has 3 tasks and there is one A executor and two "" executors, all three
     * tasks run, and user B finds "" empty.
     */
    private void dispatchTasksByUser(HashMap<String, List<Task>> userTaskMap, HashMap<String, List<TaskExecutor>> userExecutorMap) {
        for (Map.Entry<String, List<Task>> entry : userTaskMap.entrySet()) {
            if (userExecutorMap.containsKey(entry.getKey())) {
                    dispatchTasksForce(entry.getValue(), userExecutorMap.get(entry.getKey()));
            }
            if (userExecutorMap.containsKey("") && !(entry.getValue().isEmpty())) {
                    dispatchTasksForce(entry.getValue(), userExecutorMap.get(""));
            }
        }
    }

    /**
     * Pairs any remaining tasks with any remaining executors regardless of user, such as a task
     * for B with an executor logged in as C.
     */
    private void dispatchLeftTasks(HashMap<String, List<Task>> userTaskMap, HashMap<String, List<TaskExecutor>> userExecutorMap) {
        ArrayList<Task> tasks = new ArrayList<>();
        for (Map.Entry<String, List<Task>> taskEntry : userTaskMap.entrySet()) {
            tasks.addAll(taskEntry.getValue());
        }
        ArrayList<TaskExecutor> executors = new ArrayList<>();
        for (Map.Entry<String, List<TaskExecutor>> executorEntry : userExecutorMap.entrySet()) {
            executors.addAll(executorEntry.getValue());
        }
        dispatchTasksForce(tasks, executors);
    }

    /**
     * Pairs in list order and removes both items from their source lists, stopping when either
     * runs out; that removal is what the later stages rely on.
     */
    private void dispatchTasksForce(List<Task> tasks, List<TaskExecutor> executors) {
        Iterator<Task> taskIt = tasks.iterator();
        Iterator<TaskExecutor> executorIt = executors.iterator();
        while (taskIt.hasNext() && executorIt.hasNext()) {
            Task task = taskIt.next();
            TaskExecutor executor = executorIt.next();
            executeTask(executor, task);
            taskIt.remove();
            executorIt.remove();
        }
    }

    private List<TaskExecutor> getAvailableExecutors() {
        ArrayList<TaskExecutor> executors = new ArrayList<>();
        for (TaskExecutor executor : this.taskExecutors) {
            if (!executor.CheckRunning()) {
                logInfo("executor " + executor.getIdentity() + " is available.");
                executors.add(executor);
            }
        }
        return executors;
    }

    private void dispatchTasks(List<Task> tasks, List<TaskExecutor> avaliableExecutors) {
        HashMap<String, List<TaskExecutor>> userExecutorMap = getAvaliableExecutorsByUser(avaliableExecutors);
        HashMap<String, List<Task>> userTaskMap = groupTaskByUser(tasks);
        dispatchTasksByUser(userTaskMap, userExecutorMap);
        dispatchLeftTasks(userTaskMap, userExecutorMap);
    }

    /**
     * The filters run in a fixed order, so a task that is still running is never marked as an
     * error in the same pass.
     */
    private void processTasks(List<Task> allTasks, Timestamp currentTime) {
        logInfo("processing tasks.");
        allTasks = removeRunningTasks(allTasks);
        List<Task> retryMaxTasks = popoutMaxRetryTasks(allTasks);
        this.scheduler.setTaskError(retryMaxTasks, "task exceed max retry");
        List<Task> unknownUserTasks = popoutUnknownUserTasks(allTasks);
        this.scheduler.setTaskError(unknownUserTasks, "user not exist");
        List<TaskExecutor> avaliableExecutors = getAvailableExecutors();
        // The number of tasks chosen equals the number of free executors at most, taken in
        // pickTasks order, so the three dispatch stages together give every chosen task an
        // executor. For example, with 5 tasks and 2 free executors, the first 2 run and 3 wait for
        // a later pass.
        List<Task> toRunTasks = allTasks.subList(0, Math.min(avaliableExecutors.size(), allTasks.size()));
        this.scheduler.setTaskRunning(toRunTasks, currentTime);
        dispatchTasks(toRunTasks, avaliableExecutors);
    }

    private void sleep() {
        try {
            Thread.sleep(5000);
        } catch (InterruptedException ex) {
            // Restores the interrupt status for code that checks it later.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run () {
        try {
            while (!AlertManager.getInstance().getScheduleJobScheduler().isShutdown()) {
                removeFinishedExecutors();
                // One timestamp is used both to pick tasks and to mark them running.
                Timestamp currentTime = this.scheduler.getCurrentTime();
                List<Task> allTasks = this.scheduler.pickTasks(currentTime);
                if (allTasks.isEmpty()) {
                    // An empty pass ends run completely instead of waiting for the next poll.
                    return;
                }
                processTasks(allTasks, currentTime);
                // The 5,000 ms pause happens only after a pass that found tasks.
                sleep();
            }
        } catch (Exception e) {
            // Any exception ends the loop after it is logged.
            logger.error("Schedule job run failed", e);
        }
    }
}
