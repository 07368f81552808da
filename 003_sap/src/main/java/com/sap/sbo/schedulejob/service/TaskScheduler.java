/*
 * Reads due jobs from OBSJ and their tasks from BSJ1 in one company database, decides what should
 * run next, and writes status changes back. pickTasks is the entry point. It loads due or running
 * jobs and turns scheduled ones into begin callbacks. It then loads the eligible tasks of the
 * rest, turns jobs with no task rows left or only failed ones into end callbacks, and adds tasks
 * that are scheduled or running. Callers report back through setTaskRunning and setTaskError,
 * which split the list into JobCallback and SubTask entries. All queries share one company
 * connection, reopened by getCompanyConn when it stops being valid, and close releases it.
 */
package com.sap.sbo.schedulejob.service;

import com.sap.db.jdbc.exceptions.JDBCDriverException;
import com.sap.sbo.mailer.setting.ConfigMgr;
import com.sap.sbo.mailer.setting.DatabaseSettings;
import com.sap.sbo.mailer.util.DBConnectionFactory;
import com.sap.sbo.mailer.util.DBMServerType;
import com.sap.sbo.mailer.util.DbUtils;
import com.sap.sbo.mailer.util.XmlConfigMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskScheduler implements AutoCloseable {

	/**
	 * The connection the queries run on; query code reads it through getCompanyConn so an invalid
	 * one is replaced first.
	 */
	private Connection companyConn = null;
	protected static final Logger logger = LoggerFactory.getLogger(TaskScheduler.class);
	/**
	 * Cache of user ID to user code, replaced as a whole by fetchUserMapping whenever a lookup
	 * misses.
	 */
	private HashMap<Integer, String> userMapping = new HashMap<>();
	private ConfigMgr configMgr = XmlConfigMgr.INSTANCE;
	
	/**
	 * Selects the HANA form of the query in getCurrentTime and enables the schema reset in
	 * resetSchema.
	 */
	private boolean isHana = false;
	/**
	 * Company database name, used in log lines, when reconnecting and as the schema name on HANA.
	 */
	private String company = "";
	
	/**
	 * The connection is opened at once; if that fails it stays null and the first query tries to
	 * reconnect.
	 */
	public TaskScheduler(String companyDB) {
		this.company = companyDB;
		companyConn = createDbConnection(companyDB);	
		isHana = DBMServerType.get(configMgr.getSettings(DatabaseSettings.class).getDbType())
    			== DBMServerType.HANA;
	}
	
	/**
	 * Lets the scheduler be used in try-with-resources so the company connection is released.
	 */
	public void close() {
		DbUtils.close(companyConn);
	}
	
	private String formatLog(String log) {
		return String.format("TaskScheduler(%s) : %s", company, log);
	}
	
	private void logInfo(String log) {
		logger.info(formatLog(log));
	}
	
	private void logError(String log) {
		logger.error(formatLog(log));
	}
	
	private void logError(String log, Exception e) {
		logger.error(formatLog(log), e);
	}
	
	/**
	 * Returns null instead of throwing when the connection cannot be made, after logging the
	 * failure.
	 */
	private Connection createDbConnection(String dbName) {
		Connection conn = null;
		DatabaseSettings dbs = configMgr.getSettings(DatabaseSettings.class);
		try {
			conn = DBConnectionFactory.createConnection(dbs, dbName, 20);
		} catch (Exception e) {
			logError("connect " + dbName + " failed", e);
		}
		return conn;
	}
	
	/**
	 * Rebuilds a timestamp from a date column and an HHMM integer, e.g. time 1430 sets hour 14 and
	 * minute 30 on that day; seconds and milliseconds are kept from the date value. A null date
	 * gives null.
	 */
	private static Timestamp getTimestamp(java.sql.Date date, int time) {
		
		if (date == null) {
			return null;
		}
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date.getTime());
		calendar.set(Calendar.HOUR_OF_DAY, time / 100);
		calendar.set(Calendar.MINUTE, time % 100);
		
		return new Timestamp(calendar.getTimeInMillis());
	}
	
	/**
	 * Truncates to local midnight so the value can be compared with the date-only NextDate column
	 * and stored in LastDate.
	 */
	private static java.sql.Date getDate(Timestamp timestamp) {
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp.getTime());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		return new java.sql.Date(calendar.getTimeInMillis());
	}
	
	/**
	 * Encodes the time of day as HHMM, e.g. 09:05 gives 9 * 100 + 5 = 905; seconds are dropped.
	 */
	private static int getTime(Timestamp timestamp) {
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp.getTime());
		
		return calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
	}
	
	/**
	 * Builds an SQL IN list such as (3,7,9) from job IDs; the list must hold at least one job
	 * because the first element is read without a check, which the empty check in getTasks
	 * ensures.
	 */
	private static String getJobSetString(List<ScheduleJob> joblist) {
		
		String set = "(";
		
		Iterator<ScheduleJob> it = joblist.iterator();
		
		set += it.next().getId();
		
		while(it.hasNext()) {
			set += ",";
			set += it.next().getId();
		}
		
		set += ")";
		
		return set;
	}
	
	/**
	 * Same IN-list format for a set, in the set's iteration order; an empty set gives "()".
	 */
	private static String getSetString(Set<Integer> ids) {
		
		String set = "(";
		
		Iterator<Integer> it = ids.iterator();
		
		while(it.hasNext()) {
			set += it.next();
			if (it.hasNext()) {
				set += ",";
			}
		}
		
		set += ")";
		
		return set;
	}
	
	/**
	 * Builds a WHERE clause that matches task rows by job ID and task ID, e.g. {5={1,2}, 7={3}}
	 * gives (("ID" = 5 AND "TaskID" IN (1,2)) OR ("ID" = 7 AND "TaskID" IN (3))). Callers pass a
	 * non-empty map, since an empty one yields "()".
	 */
	private static String getTaskIdCondition(HashMap<Integer, Set<Integer>> idMap) {
		
		String condition = "(";
		
		Iterator<Map.Entry<Integer, Set<Integer>>> it = idMap.entrySet().iterator();
		
		while(it.hasNext()) {
			Map.Entry<Integer, Set<Integer>> entry = it.next();
			condition += "(\"ID\" = " + entry.getKey() + " AND \"TaskID\" IN " ;
			condition += getSetString(entry.getValue());
			condition += ")";
			if (it.hasNext()) {
				condition += " OR ";
			}
		}
		condition += ")";
		
		return condition;
	}
	
	/**
	 * Used only to build the log line in setSubTasksStatus.
	 */
	private static String getSubTaskListString(List<SubTask> tasks) {
		
		String list = "(";
		
		Iterator<SubTask> it = tasks.iterator();
		
		while(it.hasNext()) {
			list += it.next().getIdentity();
			if (it.hasNext()) {
				list += ",";
			}
		}
		list += ")";
		return list;
	}
	
	/**
	 * Groups task IDs by job ID so each job gets one IN list in getTaskIdCondition; a task ID
	 * repeated within a job collapses in the set.
	 */
	private static HashMap<Integer, Set<Integer>> taskListToIDMap(List<SubTask> tasks) {
		
		HashMap<Integer, Set<Integer>> taskMap = new HashMap<>();
		
		for (SubTask task : tasks) {
			if (taskMap.containsKey(task.getJobId())) {
				taskMap.get(task.getJobId()).add(task.getTaskId());
			} else {
				Set<Integer> taskIds = new HashSet<>();
				taskIds.add(task.getTaskId());
				taskMap.put(task.getJobId(), taskIds);
			}
		}
		
		return taskMap;
	}
	
	/**
	 * Binds params in order to placeholders 1 to n. The result is PreparedStatement.execute, which
	 * is true only when a result set comes back, so an UPDATE gives false even when it succeeds; a
	 * failure is logged and also gives false.
	 */
	private boolean executeSQL(String sql, Object... params) {
		
		PreparedStatement ps = null;
		
		try {
			ps = getCompanyConn().prepareStatement(sql);
		
			for (int i = 0; i < params.length; ++i) {
				ps.setObject(i + 1, params[i]);
			}
			
			return ps.execute();
			
		} catch (Exception e) {
			logger.error("SQL Query Failed " + sql , e);
		} finally {
			DbUtils.close(ps);
		}
		
		return false;
	}
	
	/**
	 * Loads running jobs, plus scheduled jobs whose next run is earlier than currentTime. Example:
	 * 09:05 on day D gives date D and time 905, so a job with NextDate D and NextTime 900
	 * qualifies, while NextTime 905 waits for a later round.
	 */
	private List<ScheduleJob> getAvaliableJobs(Timestamp currentTime) {
		
		logInfo("get avaliable jobs");
		
		List<ScheduleJob> list = new ArrayList<>();
		
		String sql = "SELECT * FROM OBSJ WHERE \"Status\" = 'R' OR (\"Status\" = 'S' AND (\"NextDate\" < ? OR (\"NextDate\" = ? AND \"NextTime\" < ?)))";
		
		PreparedStatement ps = null;
		ResultSet rs = null;
	
		try {
			
			ps = getCompanyConn().prepareStatement(sql);
			
			java.sql.Date date = getDate(currentTime);
			int time = getTime(currentTime);
			
			ps.setDate(1, date);
			ps.setDate(2, date);
			ps.setInt(3, time);
			
			rs = ps.executeQuery();
		
			while (rs.next()) {
				ScheduleJob job = new ScheduleJob();
				job.setId(rs.getInt("ID"));
				job.setDescription(rs.getString("Desc"));
				job.setStatus(TaskStatus.getByValue(rs.getString("Status")));
				job.setBeginParams(rs.getString("BFParams"));
				job.setEndParams(rs.getString("EFParams"));
				
				job.setJobType(rs.getString("Type"));
				job.setCallbackUser(userIDtoName(rs.getInt("RunAs")));
				job.setBeginRetry(rs.getInt("BFRetry"));
				job.setEndRetry(rs.getInt("EFRetry"));
				list.add(job);
			}
		} catch (JDBCDriverException e) {
			resetSchema();
		} catch (Exception e) {
			logError("get avaliable jobs Failed", e);
		}  finally {
			DbUtils.close(rs);
			DbUtils.close(ps);
		}
		
		return list;
	}

	/**
	 * Only rows with GROUPS=0 are loaded; a failure is logged and returns the partial or empty
	 * map, which then replaces the cache.
	 */
	private HashMap<Integer, String> fetchUserMapping() {
		HashMap<Integer, String> users = new HashMap<>();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = getCompanyConn().createStatement();
			rs = stmt.executeQuery("SELECT USERID, USER_CODE FROM OUSR WHERE GROUPS=0");
			while(rs.next()) {
				users.put(rs.getInt("USERID"), rs.getString("USER_CODE"));
			}
		} catch (Exception e) {
			logError("fetchUserMapping Failed", e);
		} finally {
			DbUtils.close(rs);
			DbUtils.close(stmt);
		}
		return users;
	}
	
	/**
	 * On a cache miss the whole mapping is reloaded once, so each lookup of an ID that stays
	 * unknown costs one query before falling back to the fixed placeholder name.
	 */
	private String userIDtoName(int userid) {
		
		if (userMapping.containsKey(userid)) {
			return userMapping.get(userid);
		}
	
		userMapping = fetchUserMapping();
		
		if (userMapping.containsKey(userid)) {
			return userMapping.get(userid);
		}
		
		return "Unknown_User_Sign";
	}
	
	/**
	 * Returns job ID to its eligible task rows, with no entry for a job that has none; an empty
	 * job list gives an empty map without querying.
	 */
	private HashMap<Integer, List<SubTask>> getTasks(List<ScheduleJob> jobList) {
		
		HashMap<Integer, List<SubTask>> taskmap = new HashMap<>();
		
		if (jobList.isEmpty()) {
			return taskmap;
		}
		
		logInfo("fetch tasks");

		// BSJ1 rows carry no job type, so each task takes it from its job through this map.
		HashMap<Integer, String> jobTypeMap = new HashMap<>();
		for (ScheduleJob job : jobList) {
			jobTypeMap.put(job.getId(), job.getJobType());
		}
		
		// scheduled tasks qualify only when no unfinished task points to them as post task
		// and their pre task (if any) is finished
		String sql = new StringBuilder()
				.append("SELECT T1.\"ID\", T1.\"TaskID\", T1.\"Type\", T1.\"Params\", ")
				.append("          T1.\"RunAs\", T1.\"Status\", T1.\"PostTask\", T1.\"PreTask\", ")
				.append("          T1.\"LastDate\", T1.\"LastTime\", T1.\"Retry\", T1.\"TimeOut\"")
				.append("FROM \"BSJ1\" T1 WHERE T1.\"ID\" in ").append(getJobSetString(jobList))
				.append("      AND (T1.\"Status\" in ('R', 'E', 'P')")
				.append("\t\t\t  OR (T1.\"Status\"='S' ")
				.append("\t\t\t\t  AND ( (select count('A') FROM \"BSJ1\" T2 WHERE T2.\"PostTask\" = T1.\"TaskID\" AND T2.\"ID\" = T1.\"ID\" AND T2.\"Status\" != 'F') = 0")
				.append("\t\t\t\t\t\tAND ( T1.\"PreTask\" IS NULL")
				.append("\t\t\t\t\t\t\t  OR (Select \"Status\" from \"BSJ1\" T3 Where T3.\"TaskID\" = T1.\"PreTask\" AND T3.\"ID\" = T1.\"ID\" ) ='F')")
				.append("\t\t\t\t\t\t\t)))")
				.toString();
		
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			stmt = getCompanyConn().createStatement();
			rs = stmt.executeQuery(sql);
			
			while(rs.next()) {
				
				SubTask task = new SubTask();
				
				task.setJobId(rs.getInt("ID"));
				task.setJobType(jobTypeMap.get(task.getJobId()));
				
				task.setTaskId(rs.getInt("TaskID"));
				task.setType(rs.getString("Type"));
				task.setParams(rs.getString("Params"));
				task.setLoginUser(userIDtoName(rs.getInt("RunAs")));
				task.setStatus(TaskStatus.getByValue(rs.getString("Status")));
				task.setPostTask(rs.getInt("PostTask"));
				task.setPreTask(rs.getInt("PreTask"));
				task.setTried(rs.getInt("Retry"));
				// LastDate and LastTime are joined into one timestamp, null when LastDate is null.
				task.setLastRun(getTimestamp(rs.getDate("LastDate"), rs.getInt("LastTime")));
				task.setTimeout(rs.getInt("TimeOut"));
				
				if (taskmap.containsKey(task.getJobId())) {
					taskmap.get(task.getJobId()).add(task);
				}
				else {
					List<SubTask> tasks = new ArrayList<>();
					tasks.add(task);
					taskmap.put(task.getJobId(), tasks);
				}
			}
		} catch (Exception e) {
			logger.error("getTasks Failed" , e);
			// no tasks are known: null keeps pickTasks from ending the running jobs
			taskmap = null;
		} finally {
			DbUtils.close(rs);
			DbUtils.close(stmt);
		}
		
		return taskmap;
	}
	
	/**
	 * Error and Pending tasks come back from getTasks but are not handed out here; only Scheduled
	 * and Running ones are.
	 */
	private List<Task> getAllNeedRunSubTasks(HashMap<Integer, List<SubTask>> taskmap){
		
		List<Task> needRunTasks = new ArrayList<>();
		
		for (List<SubTask> tasks : taskmap.values()) {
			for (SubTask task : tasks) {
				if (task.getStatus() == TaskStatus.Scheduled 
						|| task.getStatus() == TaskStatus.Running) {
					logInfo("pop out task running or need run " + task.getIdentity());
					needRunTasks.add(task);
				}
			}
		}
		
		return needRunTasks;
	}
	
	/**
	 * An empty list returns true without touching the database; otherwise one UPDATE sets the same
	 * status and message on all given tasks.
	 */
	private boolean setSubTasksStatus(List<SubTask> tasks, TaskStatus status, String message) {
		
		if (tasks.isEmpty()) {
			return true;
		}
		
		if (logger.isInfoEnabled()) {
			logInfo(String.format("set tasks %s status %s message %s", getSubTaskListString(tasks), status.getDescription(), message));
		}
		
		String sql = "UPDATE \"BSJ1\" SET \"Status\"=?, \"Message\"=?  WHERE " + getTaskIdCondition(taskListToIDMap(tasks));
		
		return executeSQL(sql, status.getValue(), message);
	}
	
	/**
	 * Writes the status and the callback's own message onto the job row in OBSJ.
	 */
	private boolean setCallbackStatus(JobCallback callback, TaskStatus status){
		logInfo(String.format("set callback %s status %s", callback.getIdentity(), status.getDescription()));
		String sql = "UPDATE \"OBSJ\" SET \"Status\"=?, \"Message\"=? WHERE "
				+ "\"ID\" = ? ";
		return executeSQL(sql, status.getValue(), callback.getMessage(), callback.getJobId());
	}
	
	/**
	 * Only the retry counter matching the callback type is raised, and any type other than "begin"
	 * counts as the end callback; the job status is left as it is.
	 */
	private boolean setCallbackRunning(JobCallback callback) {
		String sql = "";
		if (callback.getCallbackType().equalsIgnoreCase("begin")) {
			sql = "UPDATE \"OBSJ\" SET \"BFRetry\"=\"BFRetry\"+1 WHERE " + "\"ID\" = ? ";
		} else {
			sql = "UPDATE \"OBSJ\" SET \"EFRetry\"=\"EFRetry\"+1 WHERE " + "\"ID\" = ? ";
		}
		logInfo(String.format("set callback %s running", callback.getIdentity()));
		return executeSQL(sql, callback.getJobId());
	}
	
	/**
	 * Callbacks are updated one by one with their type prefixed to the message, e.g. "end callback
	 * timeout", while all sub tasks share one UPDATE with the plain message.
	 */
	public void setTaskError(List<Task> tasks, String message) {
		
		ArrayList<SubTask> subTasks = new ArrayList<>();
		
		for (Task task : tasks) {
			if (task instanceof SubTask) {
				subTasks.add((SubTask) task);
			} else if (task instanceof JobCallback) {
				JobCallback callback = (JobCallback) task;
				callback.setStatus(TaskStatus.Error);
				callback.setMessage(callback.getCallbackType()+ " callback " + message);
				setCallbackStatus(callback, TaskStatus.Error);
			}
		}
		
		setSubTasksStatus(subTasks, TaskStatus.Error, message);
	}
	
	/**
	 * Sub tasks are marked running in one UPDATE that also stamps currentTime; callbacks only get
	 * their retry counter raised.
	 */
	public void setTaskRunning(List<Task> tasks, java.sql.Timestamp currentTime) {
		
		ArrayList<SubTask> subTasks = new ArrayList<>();
		
		for (Task task : tasks) {
			if (task instanceof SubTask) {
				subTasks.add((SubTask) task);
			} else if (task instanceof JobCallback) {
				JobCallback callback = (JobCallback) task;
				setCallbackRunning(callback);
			}
		}
		
		setSubTaskRunning(subTasks, currentTime, "Set task to running");
	}
	
	/**
	 * Reads the clock of the database server, using the FROM dummy form on HANA. Returns null when
	 * the query fails or returns no row.
	 */
	public Timestamp getCurrentTime() {
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = getCompanyConn().createStatement();
			if (isHana) {
    			rs = stmt.executeQuery("SELECT CURRENT_TIMESTAMP from dummy");
    		} else {
    			rs = stmt.executeQuery("SELECT CURRENT_TIMESTAMP");
    		}
			if (!rs.next()) {
				return null;
			}
			return rs.getTimestamp(1);
		} catch (Exception e)	{
			logError("GetCurrentTime Failed", e);
			return null;
		} finally {
			DbUtils.close(rs);
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Status R, Retry+1 and LastDate/LastTime from currentTime are written in one statement, so
	 * each retry count is stored together with the time of that run.
	 */
	private boolean setSubTaskRunning(List<SubTask> tasks, java.sql.Timestamp currentTime, String message) {
		
		if (tasks.isEmpty()) {
			return true;
		}
		
		String sql = "UPDATE \"BSJ1\" SET \"Status\"='R', \"Retry\"=\"Retry\"+1, \"LastDate\"=?, \"LastTime\"=?, \"Message\"=? "
				+" WHERE " + getTaskIdCondition(taskListToIDMap(tasks));
		
		return executeSQL(sql, getDate(currentTime), getTime(currentTime), message);
	}
	
	/**
	 * Scheduled jobs here are already due, as getAvaliableJobs filtered them. Each becomes a begin
	 * callback with the job's begin params and retry count and is removed from jobs, so its tasks
	 * are not read this round; running jobs stay in the list.
	 */
	private List<Task> popoutBeginCallbacks(List<ScheduleJob> jobs) {
		ArrayList<Task> beginCallbacks = new ArrayList<> ();
		Iterator<ScheduleJob> itr = jobs.iterator();
		while(itr.hasNext()) {
			ScheduleJob job = itr.next();
			if (job.getStatus() == TaskStatus.Scheduled) {
				JobCallback callback = new JobCallback();
				callback.setJobId(job.getId());
				callback.setCallbackType("begin");
				callback.setLoginUser(job.getCallbackUser());
				callback.setJobType(job.getJobType());
				callback.setStatus(job.getStatus());
				callback.setParams(job.getBeginParams());
				callback.setTried(job.getBeginRetry());
				beginCallbacks.add(callback);
				itr.remove();
				logInfo("pop out begin callback " + callback.getIdentity());
			}
		}
		return beginCallbacks;
	}
	
	/**
	 * A job ends as Finished when getTasks returned no rows for it, that is, none of its tasks is
	 * running, in error, pending or a scheduled task that is ready. Matching jobs are removed so
	 * popoutErrorCallbacks cannot pick them too.
	 */
	private List<Task> popoutFinsihedCallbacks(List<ScheduleJob> jobs, HashMap<Integer, List<SubTask>> taskmap){
		
		ArrayList<Task> finishedCallbacks = new ArrayList<>();
		Iterator<ScheduleJob> itr = jobs.iterator();
		while(itr.hasNext()) {
			ScheduleJob job = itr.next();
			if (taskmap.containsKey(job.getId()) && !taskmap.get(job.getId()).isEmpty()) {
				continue;
			}
			
			JobCallback callback = new JobCallback();
			callback.setJobId(job.getId());
			callback.setCallbackType("end");
			callback.setLoginUser(job.getCallbackUser());
			callback.setJobType(job.getJobType());
			callback.setStatus(TaskStatus.Finished);
			callback.setParams(job.getEndParams());
			callback.setTried(job.getEndRetry());
			finishedCallbacks.add(callback);
			itr.remove();
			logInfo("pop out finish callback " + callback.getIdentity());
		}
		return finishedCallbacks;
	}
	
	/**
	 * A null or empty list gives false, so a job without task rows is never treated as failed.
	 */
	private boolean hasAllTaskWithStatus(List<SubTask> tasks, TaskStatus status){
		
		if (tasks == null || tasks.isEmpty()) {
			return false;
		}
		
		for (SubTask task : tasks) {
			if (task.getStatus() != status) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * A job ends as Error only when every returned task is in Error; one Running, Pending or ready
	 * Scheduled task keeps it open.
	 */
	private List<Task> popoutErrorCallbacks(List<ScheduleJob> jobs, HashMap<Integer, List<SubTask>> taskmap){
		
		ArrayList<Task> errorCallbacks = new ArrayList<>();
		Iterator<ScheduleJob> itr = jobs.iterator();
		while(itr.hasNext()) {
			ScheduleJob job = itr.next();
			if (!taskmap.containsKey(job.getId())
					|| !hasAllTaskWithStatus(taskmap.get(job.getId()), TaskStatus.Error)) {
				continue;
			}
			
			JobCallback callback = new JobCallback();
			callback.setJobId(job.getId());
			callback.setCallbackType("end");
			callback.setLoginUser(job.getCallbackUser());
			callback.setJobType(job.getJobType());
			callback.setStatus(TaskStatus.Error);
			callback.setParams(job.getEndParams());
			callback.setTried(job.getEndRetry());
			errorCallbacks.add(callback);
			itr.remove();
			logInfo("pop out error callback " + callback.getIdentity());
		}
		return errorCallbacks;
	}
	
	/**
	 * Order matters. Begin callbacks are removed first, so scheduled jobs get no tasks fetched
	 * this round. The finish and error steps each remove the jobs they end, so a job yields at
	 * most one callback. When the tasks cannot be read, only the begin callbacks are returned.
	 */
	public List<Task> pickTasks(Timestamp currentTime) {
	
		logInfo("pick tasks");
		
		ArrayList<Task> tasks = new ArrayList<> ();
		
		List<ScheduleJob> jobs = getAvaliableJobs(currentTime);
		
		tasks.addAll(popoutBeginCallbacks(jobs));
		
		HashMap<Integer, List<SubTask>> taskmap = getTasks(jobs);
		if (taskmap == null) {
			return tasks;
		}
		
		tasks.addAll(popoutFinsihedCallbacks(jobs, taskmap));
		tasks.addAll(popoutErrorCallbacks(jobs, taskmap));
		tasks.addAll(getAllNeedRunSubTasks(taskmap));
		
		return tasks;
	}

	/**
	 * Waits up to 10 seconds for the validity check; a null connection or any SQLException counts
	 * as invalid.
	 */
	private boolean isConnectionValid() {
		try {
			if (companyConn == null || !companyConn.isValid(10)) {
				return false;
			}
		} catch (SQLException e) {
			return false;
		}
		
		return true;
	}
	/**
	 * Only on HANA and with a live connection, the session schema is set back to the company name.
	 */
	private void resetSchema() {
		if (!isHana || !isConnectionValid()) {
			return;
		}
		Statement stmt = null;
		try {
			stmt = companyConn.createStatement();
			stmt.execute("SET SCHEMA \"" + company + "\"");
		} catch (SQLException e) {
		    logError("resetSchema Failed", e);
		} finally {
		    DbUtils.close(stmt);
	    }
	}

	/**
	 * Replaces an invalid connection before returning it; if reconnecting fails the result is
	 * null, and the caller's use of it throws into that caller's catch block.
	 */
	private Connection getCompanyConn() {
		if (!isConnectionValid()) {
			logError("company connection is invalid");
			DbUtils.close(companyConn);
			companyConn = createDbConnection(company);
		}
		
		return companyConn;
	}
}
