/*
 * Sends the queued alert messages of one company database and keeps the SBOMail timer armed. init
 * checks that the common-database connection works, records a service run and schedules the next
 * MsgTask through updateScheduler, runs handleMail, then reschedules. handleMail keeps taking one
 * code whose ALR1 lines are unsent and passes it to handleOneMessage. That method reads the header
 * from OALR and optional company SMTP settings from OADM and CINF, then groups consecutive ALR1
 * lines of one message type into a single MessageEntity that is sent once. When the timer fires,
 * handleTask repeats the pass and reschedules unless close has run.
 */
package com.sap.sbo.mailer.mail;

import com.sap.sbo.mailer.setting.ConfigMgr;
import com.sap.sbo.mailer.setting.DatabaseSettings;
import com.sap.sbo.mailer.setting.MailerSettings;
import com.sap.sbo.mailer.util.DBConnectionFactory;
import com.sap.sbo.mailer.util.DbUtils;
import com.sap.sbo.mailer.util.OsUtils;
import com.sap.sbo.mailer.util.XmlConfigMgr;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbEntity implements MsgTaskListener {
	private ConfigMgr configMgr;
	private Logger logger;

	private static final String MSG_TYPE_EMAIL = "N";
	private static final String MSG_TYPE_FAX = "F";
	private static final String MSG_TYPE_SMS = "Y";

	/**
	 * Runs the SBOMail scheduling procedures. It is created and validated here and closed by
	 * close().
	 */
	private Connection commonConn;
	/**
	 * Reads and updates the company tables (OALR, ALR1, OADM, CINF). The constructor's caller
	 * supplies it, and close() leaves it open.
	 */
	private Connection companyConn;
	private String companyDbName;
	private MsgTask msgTask;
	/**
	 * Written by close() and read by handleTask, which can run on a timer thread.
	 */
	private volatile boolean closed;

	public DbEntity(String dbName, Connection conn) {
		this.configMgr = XmlConfigMgr.INSTANCE;
		this.logger = LoggerFactory.getLogger(DbEntity.class);
		this.commonConn = null;
		this.companyConn = null;
		this.companyDbName = null;
		this.msgTask = null;

		this.companyDbName = dbName;
		this.companyConn = conn;
	}

	public String getDbName() {
		return this.companyDbName;
	}

	/**
	 * Returns false if no common connection can be had or the first scheduler update returns
	 * nonzero. Otherwise it returns handleMail's result. The second updateScheduler call re-arms
	 * the timer after the pass, and its result is ignored.
	 */
	public boolean init() {
		boolean ret = false;
		this.commonConn = validateConnection(this.commonConn);
		if (this.commonConn == null) {
			this.commonConn = createDbConnection(DbUtils.getCommonDbName());
		}
		if (this.commonConn == null) {
			return ret;
		}

		if (this.updateScheduler() != 0) {
			return ret;
		}

		ret = this.handleMail();

		this.updateScheduler();

		return ret;
	}

	/**
	 * Stops the entity's schedule: its pending task is cancelled, and a pass running now does not
	 * re-arm the timer.
	 */
	public void close() {
		// The flag is set before the task is cancelled, so a handleTask already past handleMail
		// sees it and does not schedule a new task.
		this.closed = true;
		if (this.msgTask != null) {
			this.msgTask.cancel();
		}
		DbUtils.close(this.commonConn);
	}

	@Override
	public void handleTask(boolean reschedule) {
		handleMail();
		if (reschedule && !this.closed) {
			updateScheduler();
		}
	}

	public boolean handleMail() {
		boolean ret = true;

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			setSchema();
			// Only one row is fetched per query, because each code is handled whole and the query
			// runs again afterwards. The loop ends only when no U line is left, so a code whose
			// lines all stay U would be picked again.
			ps = this.companyConn.prepareStatement("select \"Code\" from ALR1 where \"Status\" = ?");
			ps.setMaxRows(1);
			ps.setString(1, "U");
			// Pick one unsent message at a time until none is left
			for (rs = ps.executeQuery(); rs.next(); rs = ps.executeQuery()) {
				int msgCode = rs.getInt(1);
				handleOneMessage(msgCode);
				DbUtils.close(rs);
			}
		} catch (SQLException e) {
			this.logger.error("handleMail failed.", e);
			ret = false;
			try {
				// The timeouts are in seconds. A new connection replaces the old one only if it
				// was created, so a failed reconnect keeps the old object for the next pass.
				if ((this.companyConn == null) || (!this.companyConn.isValid(10))) {
					Connection conn = createDbConnection(this.companyDbName);
					if (conn != null) {
						if (this.companyConn != null) {
							this.companyConn.close();
						}
						this.companyConn = conn;
					}
				}
				if ((this.commonConn == null) || (!this.commonConn.isValid(10))) {
					Connection conn = createDbConnection(DbUtils.getCommonDbName());
					if (conn != null) {
						if (this.commonConn != null) {
							this.commonConn.close();
						}
						this.commonConn = conn;
					}
				}
			} catch (Exception e1) {
				this.logger.error("Reconnect failed.", e1);
			}
		} finally {
			DbUtils.close(rs);
			DbUtils.close(ps);
		}

		return ret;
	}

	private void setSchema() throws SQLException {
		if(DbUtils.isHanaDb())
		{
			// Embedded quotes are doubled so the name stays one quoted identifier; for example,
			// ab"c becomes SET SCHEMA "ab""c".
			String schema = this.companyDbName == null ? null : this.companyDbName.replace("\"", "\"\"");
			Statement stmt = this.companyConn.createStatement();
			stmt.execute("SET SCHEMA \""+schema+"\"");
			stmt.close();
			stmt = this.commonConn.createStatement();
			stmt.execute("SET SCHEMA SBOCOMMON");
			stmt.close();

		}

	}
	private void handleOneMessage(int msgCode) {
		PreparedStatement psALR1 = null;
		ResultSet rsALR1 = null;
		PreparedStatement psOALR = null;
		ResultSet rsOALR = null;
		PreparedStatement psOADM = null;
		ResultSet rsOADM = null;
		PreparedStatement psCINF = null;
		ResultSet rsCINF = null;
		int lineId = 0;
		try {
			// OALR columns are read by position. If no row matches, the empty defaults and
			// priority 1 are used.
			psOALR = this.companyConn.prepareStatement("select * from OALR where \"Code\" = ?");
			psOALR.setInt(1, msgCode);
			rsOALR = psOALR.executeQuery();
			String subject = "";
			String freeText = "";
			String dataParams = "";
			String attachment = "";
			String msgData = "";
			String lastMsgType = "";
			String msgType = "";
			int dataCols = 0;
			int userSign = 0;
			int priority = 1;
			if (rsOALR.next()) {
				subject = rsOALR.getString(5);
				freeText = rsOALR.getString(6);
				dataCols = rsOALR.getInt(7);
				dataParams = rsOALR.getString(8);
				msgData = rsOALR.getString(9);
				attachment = rsOALR.getString(11);
				userSign = rsOALR.getInt(10);
				priority = rsOALR.getInt(3);
			}

			psOADM = this.companyConn.prepareStatement("select * from OADM");
			rsOADM = psOADM.executeQuery();
			MailerSettings ms = null;
			if (rsOADM.next()) {
				// Company-level SMTP settings apply only when the TenLevel column exists and holds
				// Y. Otherwise ms stays null and the entity keeps its own defaults.
				boolean isCompanySmtpExist = isColumnExists(rsOADM, "TenLevel");
				if ((isCompanySmtpExist) && (rsOADM.getString("TenLevel").equalsIgnoreCase("Y"))) {
					ms = new MailerSettings();
					ms.setSmtpHost(rsOADM.getString("SmtpServer"));
					String port = rsOADM.getString("SmtpPort");
					// An empty or missing port leaves the MailerSettings default.
					if ((port != null) && (port.length() != 0)) {
						ms.setSmtpPort(Integer.parseInt(port));
					}

					ms.setUsername(rsOADM.getString("SmtpName"));
					ms.setPassword(rsOADM.getString("SmtpPasswd"));
					ms.setMessageEncoding(rsOADM.getString("SmtpEncode"));

					ms.setAnonymous(isAnonymous(rsOADM.getString("SmtpAuthen")));

					ms.setUseTLS(getBoolean(rsOADM.getString("TlsEncryp")));

					ms.setHtmlDirectionRightToLeft(getBoolean(rsOADM.getString("HtmlDirect")));


					ms.setIncludeSubjectInMessageBody(getBoolean(rsOADM.getString("IncSubject")));

					// Only the first CINF row is used, and an empty key is not set.
					psCINF = this.companyConn.prepareStatement("select \"DKeyId\" from cinf");
					rsCINF = psCINF.executeQuery();
					if (rsCINF.next()) {
						String dKeyId = rsCINF.getString("DKeyId");
						if ((dKeyId != null) && (dKeyId.length() > 0)) {
							ms.setDkeyId(dKeyId);
						}

					}

				}

			}

			// Only lines still unsent are loaded, so lines already marked by an earlier pass are
			// skipped.
			psALR1 = this.companyConn.prepareStatement("select * from ALR1 where \"Code\" = ? and \"Status\" = ?");
			psALR1.setInt(1, msgCode);
			psALR1.setString(2, "U");
			rsALR1 = psALR1.executeQuery();
			String nameFrom = "";
			String addrFrom = "";
			String objectType = "";
			String objectCode = "";
			String nameTo = "";
			String addressTo = "";

			boolean isFirstRow = true;
			boolean hasNext = rsALR1.next();
			MessageEntity msgEntity = null;
			while (hasNext) {
				if (isFirstRow) {
					nameFrom = rsALR1.getString(3);
					addrFrom = rsALR1.getString(4);
					msgType = rsALR1.getString(6);
					lastMsgType = msgType;
				}
				lineId = rsALR1.getInt(2);
				objectType = rsALR1.getString(9);
				objectCode = rsALR1.getString(10);
				nameTo = rsALR1.getString(5);
				addressTo = rsALR1.getString(7);
				if ((!lastMsgType.equalsIgnoreCase(msgType)) || (isFirstRow)) {
					msgEntity = createMessageEntity(msgType);
					// Types other than N, and F off Windows, get no entity. Only the current line
					// is marked E, and the remaining lines of the code keep status U. An SMS line
					// (Y) is dropped without logging an error.
					if (msgEntity == null) {
						markALR1RecordAsBad(msgCode, lineId);
						if (!"Y".equalsIgnoreCase(msgType)) {
							String err = String.format("Error ocurs! Can't get \"%s\" Messaging Object.",
									new Object[] { msgType });
							this.logger.error(err);
						}
						return;
					}
					msgEntity.setCommonDbConn(this.commonConn);
					msgEntity.setDbConn(this.companyConn);
					msgEntity.setDbName(this.companyDbName);
					msgEntity.setAlrMsgCode(msgCode);
					msgEntity.setFromName(nameFrom);
					msgEntity.setFromAddress(addrFrom);
					msgEntity.setUserSig(userSign);
					msgEntity.setSubject(subject);
					msgEntity.setBody(freeText);
					msgEntity.setNumOfCols(dataCols * 3);
					msgEntity.setDataParams(dataParams);
					msgEntity.setData(msgData);
					msgEntity.setPriority(priority);

					// The text direction comes from the global mailer settings, not from the
					// company HtmlDirect value in ms.
					msgEntity.setL2R(
							!XmlConfigMgr.INSTANCE.getSettings(MailerSettings.class).isHtmlDirectionRightToLeft());
					if (ms != null) {
						msgEntity.setMs(ms);
					}

					separateAttachments(attachment, msgEntity);
				}

				msgEntity.addRecipient(nameTo, addressTo, lineId, objectType, objectCode);
				lastMsgType = msgType;

				hasNext = rsALR1.next();
				if (hasNext) {
					msgType = rsALR1.getString(6);
				}
				// Send once the message type changes or the rows run out
				if ((!lastMsgType.equalsIgnoreCase(msgType)) || (!hasNext)) {
					// A send result of 0 counts as success, and any other value marks the entity's
					// records as errors.
					msgEntity.markRecordInProcess();
					int ret = msgEntity.send();
					if (ret == 0) {
						msgEntity.markRecordSuccess();
					} else {
						msgEntity.markRecordError();
					}
				}

				if (isFirstRow) {
					isFirstRow = false;
				}

			}

		} catch (Exception e) {
			this.logger.error("handleOneMessage failed.", e);
			e.printStackTrace();
			// Every line of the code still unsent is marked bad, so handleMail does not pick the
			// code again.
			markALR1RecordAsBad(msgCode, -1);
		} finally {
			DbUtils.close(rsALR1);
			DbUtils.close(psALR1);
			DbUtils.close(rsOALR);
			DbUtils.close(psOALR);
			DbUtils.close(rsOADM);
			DbUtils.close(psOADM);
			DbUtils.close(rsCINF);
			DbUtils.close(psCINF);
		}
	}

	/**
	 * findColumn throws when the column is absent, so the exception means false here.
	 */
	private boolean isColumnExists(ResultSet rs, String column) {
		try {
			rs.findColumn(column);
			return true;
		} catch (SQLException sqlex) {
			this.logger.debug("column doesn't exist {}", column);
		}
		return false;
	}

	/**
	 * For example, "a.pdf;b.txt" adds two attachments, each with an empty second argument.
	 */
	private void separateAttachments(String attachment, MessageEntity msgEntity) {
		if ((StringUtils.isBlank(attachment)) || (msgEntity == null)) {
			return;
		}

		String[] attachArr = attachment.split(";");
		for (String attach : attachArr) {
			msgEntity.addAttachment(attach, "");
		}
	}

	/**
	 * A lineId of -1 marks every line of the code that is still unsent (U).
	 */
	private void markALR1RecordAsBad(int msgCode, int lineId) {
		PreparedStatement psALR1 = null;
		try {
			this.companyConn.setAutoCommit(false);
			String sqlStr = "update ALR1 set \"Status\"='E' where \"Code\"=? and (\"LineId\"=? or (? = -1 and \"Status\"='U'))";
			psALR1 = this.companyConn.prepareStatement(sqlStr);
			psALR1.setInt(1, msgCode);
			psALR1.setInt(2, lineId);
			psALR1.setInt(3, lineId);
			psALR1.executeUpdate();
			// Under JDBC, turning auto-commit back on commits the update.
			this.companyConn.setAutoCommit(true);
		} catch (SQLException e) {
			this.logger.error("markALR1RecordAsBad  failed", e);
		} finally {
			DbUtils.close(psALR1);
		}
	}

	/**
	 * A nonzero result from updateServiceExec returns at once and leaves any existing task in
	 * place. A next time below 2, including the -1 from a failed lookup, becomes 60. The old task
	 * is cancelled before the new one is scheduled, so at most one task is pending per entity.
	 */
	public int updateScheduler() {
		int ret = 0;
		long newTime = 0L;
		ret = updateServiceExec("SBOMail");
		if (ret != 0) {
			return ret;
		}

		newTime = getNextExecTime("SBOMail");
		if (newTime < 2L) {
			newTime = 60L;
		}

		if (this.msgTask != null) {
			try {
				this.msgTask.cancel();
			} catch (Exception e) {
			}
		}
		this.msgTask = new MsgTask(this);
		MessageMgr.INSTANCE.scheduleTimer(newTime, this.msgTask);

		return ret;
	}

	private int getNextExecTime(String appName) {
		// -1 is returned if the procedure call fails.
		int ret = -1;
		CallableStatement cstmt = null;
		try {
			this.commonConn.setAutoCommit(false);
			if (DbUtils.isHanaDb()) {
				// HANA returns the value through OUT parameter 2; other databases return it as the
				// call's result.
				cstmt = this.commonConn.prepareCall("{call OBSSp_GetNextExecFromSchedule(?, ?)}");
				cstmt.setString(1, appName);
				cstmt.registerOutParameter(2, Types.INTEGER);
				cstmt.execute();
				ret = cstmt.getInt(2);
			} else {
				cstmt = this.commonConn.prepareCall("{? = call OBSSp_GetNextExecFromSchedule(?)}");
				cstmt.registerOutParameter(1, Types.INTEGER);
				cstmt.setString(2, appName);
				cstmt.execute();
				ret = cstmt.getInt(1);
			}
			// Turning auto-commit back on commits the procedure's work.
			this.commonConn.setAutoCommit(true);
		} catch (SQLException e) {
			this.logger.error("getNextExecTime failed", e);
		} finally {
			DbUtils.close(cstmt);
		}

		return ret;
	}

	/**
	 * Returns the procedure's status, with 100 treated as 0. On HANA no status is read, and a
	 * SQLException is only logged; both leave 0.
	 */
	private int updateServiceExec(String appName) {
		int ret = 0;
		CallableStatement cstmt = null;
		try {
			this.commonConn.setAutoCommit(false);
			if (DbUtils.isHanaDb()) {
				cstmt = this.commonConn.prepareCall("{call OBSSp_UpdateServiceExec(?)}");
				cstmt.setString(1, appName);
				cstmt.execute();
			} else {
				cstmt = this.commonConn.prepareCall("{? = call OBSSp_UpdateServiceExec(?)}");
				cstmt.registerOutParameter(1, Types.INTEGER);
				cstmt.setString(2, appName);
				cstmt.execute();
				ret = cstmt.getInt(1);
			}
			this.commonConn.setAutoCommit(true);
		} catch (SQLException e) {
			this.logger.error("updateServiceExec failed", e);
		} finally {
			DbUtils.close(cstmt);
		}

		if (ret == 100) {
			ret = 0;
		}
		return ret;
	}

	/**
	 * Returns null, and logs the error, if the connection cannot be made.
	 */
	private Connection createDbConnection(String dbName) {
		Connection conn = null;
		DatabaseSettings dbs = this.configMgr.getSettings(DatabaseSettings.class);
		try {
			conn = DBConnectionFactory.createConnection(dbs, dbName, 20);
		} catch (Exception e) {
			this.logger.error("Connect to " + dbName + " failed.", e);
		}
		return conn;
	}

	/**
	 * A connection that fails isValid within 15 seconds, or that throws, is closed, and null is
	 * returned so the caller reconnects.
	 */
	private Connection validateConnection(Connection conn) {
		if (conn != null) {
			boolean valid = false;
			try {
				valid = conn.isValid(15);
			} catch (SQLException e) {
				this.logger.warn("DB connection is not valid.", e);
			} finally {
				if (!valid) {
					DbUtils.close(conn);
					conn = null;
				}
			}
		}
		return conn;
	}

	/**
	 * Returns an EmailMsg for N and an MSFaxMsg for F on Windows only. Other types get null,
	 * case-insensitively.
	 */
	private MessageEntity createMessageEntity(String type) {
		MessageEntity me = null;
		if ("N".equalsIgnoreCase(type))
			me = new EmailMsg();
		else if (("F".equalsIgnoreCase(type)) && (OsUtils.isWindows())) {
			me = new MSFaxMsg();
		}
		return me;
	}

	public MsgTask getMsgTask() {
		return this.msgTask;
	}

	public void setMsgTask(MsgTask msgTask) {
		this.msgTask = msgTask;
	}

	/**
	 * Only Y, in either case, yields true.
	 */
	private boolean getBoolean(String status) {
		return status.equalsIgnoreCase("Y");
	}

	/**
	 * An SmtpAuthen value of N means the company SMTP server is used without authentication.
	 */
	private boolean isAnonymous(String status) {
		return status.equalsIgnoreCase("N");
	}
}
