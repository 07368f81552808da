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

/**
 * Sends pending alert messages for one company database. companyConn comes from the caller, while
 * commonConn is opened here and closed by close().
 */
public class DbEntity implements MsgTaskListener {
	private ConfigMgr configMgr = XmlConfigMgr.INSTANCE;
	private Logger logger = LoggerFactory.getLogger(DbEntity.class);
	private static final String MSG_TYPE_EMAIL = "N";
	private static final String MSG_TYPE_FAX = "F";
	private static final String MSG_TYPE_SMS = "Y";
	private Connection commonConn = null;
	private Connection companyConn = null;
	private String companyDbName = null;
	private MsgTask msgTask = null;

	public DbEntity(String dbName, Connection conn) {
		companyDbName = dbName;
		companyConn = conn;
	}

	public String getDbName() {
		return companyDbName;
	}

	/**
	 * Returns false if the common DB is unreachable or scheduling fails. Otherwise it processes
	 * mail once and then re-arms the timer.
	 */
	public boolean init() {
		boolean ret = false;
		commonConn = validateConnection(commonConn);
		if (commonConn == null) {
			commonConn = createDbConnection(DbUtils.getCommonDbName());
		}
		if (commonConn == null) {
			return ret;
		}
		if (updateScheduler() != 0) {
			return ret;
		}
		ret = handleMail();

		updateScheduler();
		return ret;
	}

	public void close() {
		DbUtils.close(commonConn);
	}

	@Override
	public void handleTask(boolean reschedule) {
		handleMail();

		if (reschedule) {
			updateScheduler();
		}
	}

	/**
	 * Takes one code with status U at a time and re-runs the query after each, so the loop ends
	 * only when no U row is returned.
	 */
	public boolean handleMail() {
		boolean ret = true;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			setSchema();

			ps = companyConn.prepareStatement("select \"Code\" from ALR1 where \"Status\" = ?");
			ps.setMaxRows(1);
			ps.setString(1, "U");
			rs = ps.executeQuery();

			while (rs.next()) {
				int msgCode = rs.getInt(1);
				handleOneMessage(msgCode);
				DbUtils.close(rs);
				rs = ps.executeQuery();
			}
		} catch (SQLException e) {
			logger.error("handleMail failed.", e);
			ret = false;

			// Only connections that are null or fail a 10-second validity check are replaced. The
			// old one is closed only after a new one has been obtained.
			try {
				if (companyConn == null || !companyConn.isValid(10)) {
					Connection conn = createDbConnection(companyDbName);
					if (conn != null) {
						if (companyConn != null) {
							companyConn.close();
						}
						companyConn = conn;
					}
				}

				if (commonConn == null || !commonConn.isValid(10)) {
					Connection conn = createDbConnection(DbUtils.getCommonDbName());
					if (conn != null) {
						if (commonConn != null) {
							commonConn.close();
						}
						commonConn = conn;
					}
				}
			} catch (Exception e1) {
				logger.error("Reconnect failed.", e1);
			}
		} finally {
			DbUtils.close(rs);
			DbUtils.close(ps);
		}
		return ret;
	}

	/**
	 * On HANA, each connection must point at its schema: the company name for companyConn and
	 * SBOCOMMON for commonConn.
	 */
	private void setSchema() throws SQLException {
		if (DbUtils.isHanaDb()) {
			Statement stmt = companyConn.createStatement();
			stmt.execute("SET SCHEMA \"" + companyDbName + "\"");

			stmt.close();
			stmt = commonConn.createStatement();
			stmt.execute("SET SCHEMA SBOCOMMON");
			stmt.close();
		}
	}

	/**
	 * Reads the alert header from OALR by column position, then its unsent (U) ALR1 lines.
	 * Consecutive lines of the same type (column 6) share one MessageEntity, which is sent when
	 * the type changes or the rows end. Example: types N, N, F give one e-mail with two
	 * recipients, then one fax.
	 */
	private void handleOneMessage(int msgCode) {
		PreparedStatement psALR1 = null;
		ResultSet rsALR1 = null;
		PreparedStatement psOALR = null;
		ResultSet rsOALR = null;

		try {
			psOALR = companyConn.prepareStatement("select * from OALR where \"Code\" = ?");
			psOALR.setInt(1, msgCode);
			rsOALR = psOALR.executeQuery();

			String subject = "";
			String freeText = "";
			String dataParams = "";
			String attachment = "";
			String msgData = "";
			String lastObjType = "";
			String isSMS = "";
			int dataCols = 0;
			int userSign = 0;
			int lineId = 0;
			int priority = 1;
			// If OALR has no row, the defaults remain: empty subject and text, and priority 1.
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

			psALR1 = companyConn.prepareStatement("select * from ALR1 where \"Code\" = ? and \"Status\" = ?");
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
				// Sender name, address and the starting type come from the first line only.
				if (isFirstRow) {
					nameFrom = rsALR1.getString(3);
					addrFrom = rsALR1.getString(4);
					isSMS = rsALR1.getString(6);
					lastObjType = isSMS;
				}
				lineId = rsALR1.getInt(2);
				objectType = rsALR1.getString(9);
				objectCode = rsALR1.getString(10);
				nameTo = rsALR1.getString(5);
				addressTo = rsALR1.getString(7);

				if (!lastObjType.equalsIgnoreCase(isSMS) || isFirstRow) {
					msgEntity = createMessageEntity(isSMS);
					// For an unsupported type, only the current line is marked E and the rest of
					// the message is abandoned. SMS (Y) is skipped without logging.
					if (msgEntity == null) {
						markALR1RecordAsBad(msgCode, lineId);
						if (!MSG_TYPE_SMS.equalsIgnoreCase(isSMS)) {
							String err = String.format("Error ocurs! Can't get \"%s\" Messaging Object.", isSMS);
							logger.error(err);
						}
						return;
					}

					msgEntity.setCommonDbConn(commonConn);
					msgEntity.setDbConn(companyConn);
					msgEntity.setDbName(companyDbName);
					msgEntity.setAlrMsgCode(msgCode);
					msgEntity.setFromName(nameFrom);
					msgEntity.setFromAddress(addrFrom);
					msgEntity.setUserSig(userSign);
					msgEntity.setSubject(subject);
					msgEntity.setBody(freeText);
					// Example: 4 data columns give 12.
					msgEntity.setNumOfCols(dataCols * 3);
					msgEntity.setDataParams(dataParams);
					msgEntity.setData(msgData);
					msgEntity.setPriority(priority);
					msgEntity.setL2R(
							!XmlConfigMgr.INSTANCE.getSettings(MailerSettings.class).isHtmlDirectionRightToLeft());
					separateAttachments(attachment, msgEntity);
				}
				msgEntity.addRecipient(nameTo, addressTo, lineId, objectType, objectCode);

				lastObjType = isSMS;
				// when msgType is different than the last one we have to send these messages
				// first
				hasNext = rsALR1.next();
				if (hasNext)
					isSMS = rsALR1.getString(6);

				// send the collected messages by type

				if (!lastObjType.equalsIgnoreCase(isSMS) || !hasNext) {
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
			logger.error("handleOneMessage failed.", e);
		} finally {
			DbUtils.close(rsALR1);
			DbUtils.close(psALR1);
			DbUtils.close(rsOALR);
			DbUtils.close(psOALR);
		}
	}

	/**
	 * Splits on semicolons. A blank list adds nothing, and an empty middle segment such as "a;;b"
	 * is still added.
	 */
	private void separateAttachments(String attachment, MessageEntity msgEntity) {
		if (StringUtils.isBlank(attachment) || msgEntity == null) {
			return;
		}
		String[] attachArr = attachment.split(";");
		for (String attach : attachArr) {
			msgEntity.addAttachment(attach, "");
		}
	}

	private void markALR1RecordAsBad(int msgCode, int lineId) {
		PreparedStatement psALR1 = null;
		try {
			// Switching autocommit back on commits this update.
			companyConn.setAutoCommit(false);
			String sqlStr = "update ALR1 set \"Status\"='E' where \"Code\"=? and \"LineId\"=?";
			psALR1 = companyConn.prepareStatement(sqlStr);
			psALR1.setInt(1, msgCode);
			psALR1.setInt(2, lineId);
			psALR1.executeUpdate();
			companyConn.setAutoCommit(true);
		} catch (SQLException e) {
			logger.error("markALR1RecordAsBad  failed", e);
		} finally {
			DbUtils.close(psALR1);
		}
	}

	/**
	 * Records the run, then schedules the next one from the common DB. A delay below 2, including
	 * the -1 failure value, becomes 60. The previous task is cancelled first. If recording the run
	 * fails, nothing is rescheduled.
	 */
	public int updateScheduler() {
		int ret = 0;
		long newTime = 0;
		ret = updateServiceExec("SBOMail");
		if (ret != 0)
			return ret;
		newTime = getNextExecTime("SBOMail");
		if (newTime < 2)
			newTime = 60;
		if (msgTask != null) {
			try {
				msgTask.cancel();
			} catch (Exception e) {
			}
		}
		msgTask = new MsgTask(this);
		MessageMgr.INSTANCE.scheduleTimer(newTime, msgTask);

		return ret;
	}

	/**
	 * Returns -1 when the call fails. HANA yields the value via OUT parameter 2, other databases
	 * via the return value.
	 */
	private int getNextExecTime(String appName) {
		int ret = -1;
		CallableStatement cstmt = null;
		try {
			commonConn.setAutoCommit(false);
			if (DbUtils.isHanaDb()) {
				cstmt = commonConn.prepareCall("{call OBSSp_GetNextExecFromSchedule(?, ?)}");
				cstmt.setString(1, appName);
				cstmt.registerOutParameter(2, Types.INTEGER);
				cstmt.execute();

				ret = cstmt.getInt(2);
			} else {
				cstmt = commonConn.prepareCall("{? = call OBSSp_GetNextExecFromSchedule(?)}");
				cstmt.registerOutParameter(1, Types.INTEGER);
				cstmt.setString(2, appName);
				cstmt.execute();

				ret = cstmt.getInt(1);
			}
			commonConn.setAutoCommit(true);
		} catch (SQLException e) {
			logger.error("getNextExecTime failed", e);
		} finally {
			DbUtils.close(cstmt);
		}

		return ret;
	}

	/**
	 * On HANA, and whenever an SQLException is logged, the result stays 0.
	 */
	private int updateServiceExec(String appName) {
		int ret = 0;
		CallableStatement cstmt = null;
		try {
			commonConn.setAutoCommit(false);
			if (DbUtils.isHanaDb()) {
				cstmt = commonConn.prepareCall("{call OBSSp_UpdateServiceExec(?)}");
				cstmt.setString(1, appName);
				cstmt.execute();
			} else {
				cstmt = commonConn.prepareCall("{? = call OBSSp_UpdateServiceExec(?)}");
				cstmt.registerOutParameter(1, Types.INTEGER);
				cstmt.setString(2, appName);
				cstmt.execute();

				ret = cstmt.getInt(1);
			}
			commonConn.setAutoCommit(true);
		} catch (SQLException e) {
			logger.error("updateServiceExec failed", e);
		} finally {
			DbUtils.close(cstmt);
		}

		// a result of 100 counts as success
		if (ret == 100) {
			ret = 0;
		}
		return ret;
	}

	private Connection createDbConnection(String dbName) {
		Connection conn = null;
		DatabaseSettings dbs = configMgr.getSettings(DatabaseSettings.class);

		try {
			conn = DBConnectionFactory.createConnection(dbs, dbName, 20);
		} catch (Exception e) {
			logger.error("Connect to " + dbName + " failed.", e);
		}
		return conn;
	}

	/**
	 * Returns the connection only if it passes a 15-second validity check. Otherwise it closes it
	 * and returns null.
	 */
	private Connection validateConnection(Connection conn) {
		if (conn != null) {
			boolean valid = false;
			try {
				valid = conn.isValid(15);
			} catch (SQLException e) {
				logger.warn("DB connection is not valid.", e);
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
	 * N gives EmailMsg, and F gives MSFaxMsg only on Windows. Any other type, including Y, gives
	 * null.
	 */
	private MessageEntity createMessageEntity(String type) {
		MessageEntity me = null;
		if (MSG_TYPE_EMAIL.equalsIgnoreCase(type)) {
			me = new EmailMsg();
		} else if (MSG_TYPE_FAX.equalsIgnoreCase(type) && OsUtils.isWindows()) {
			me = new MSFaxMsg();
		}

		return me;
	}

	public MsgTask getMsgTask() {
		return msgTask;
	}

	public void setMsgTask(MsgTask msgTask) {
		this.msgTask = msgTask;
	}

}
