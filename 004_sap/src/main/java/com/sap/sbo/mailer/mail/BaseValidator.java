/*
 * Base for an alert message check, whose setters record the source database, the sender address
 * and user signature, and the ALR1 and AOB1 keys that later calls use. startChecking passes the
 * object as listener to a new MsgTask, schedules it on MessageMgr and records the start time and
 * interval, and scheduleTimer schedules a fresh task with the stored interval. handleTask is empty
 * here, so the check itself belongs to subclasses. updateMsgStatus writes the outcome back to the
 * alert tables, and sendNotificationMsg tells the sender by email or by an internal alert.
 */
package com.sap.sbo.mailer.mail;

import com.sap.sbo.mailer.setting.ConfigMgr;
import com.sap.sbo.mailer.setting.FaxSettings;
import com.sap.sbo.mailer.util.DbUtils;
import com.sap.sbo.mailer.util.XmlConfigMgr;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseValidator implements MsgTaskListener {
	private Logger logger = LoggerFactory.getLogger(BaseValidator.class);
	protected String m_DbName;
	protected String m_SenderMail;
	protected int m_SenderSig;
	protected int m_ALR1MsgCode;
	protected int m_ALR1MsgLine;
	protected String m_AOB1ObjType;
	protected String m_AOB1ObjCode;
	/**
	 * Wall-clock milliseconds at which startChecking scheduled its task; scheduleTimer leaves this
	 * value unchanged.
	 */
	protected long m_CreatedTick;
	/**
	 * Interval passed to startChecking and reused by scheduleTimer; it stays 0 until startChecking
	 * runs.
	 */
	protected long m_TimerInterval;
	/**
	 * Replaced by each scheduling call, so getMagTask returns only the latest task, or null before
	 * the first one.
	 */
	private MsgTask msgTask = null;
	private ConfigMgr configMgr = XmlConfigMgr.INSTANCE;

	private void loggerByB1Native(String content) {
		logger.error("Failed in B1FaxNative:" + content);
	}

	@Override
	public void handleTask(boolean reschedule) {
		// To the derived class
	}

	public void setSrcDbName(String dbName) {
		m_DbName = dbName;
	}

	public void setSenderMail(String addr) {
		m_SenderMail = addr;
	}

	public void setSendSig(int sig) {
		m_SenderSig = sig;
	}

	public void setALR1MsgCode(int msgCode) {
		m_ALR1MsgCode = msgCode;
	}

	public void setALR1MsgLine(int msgLine) {
		m_ALR1MsgLine = msgLine;
	}

	public void setAOB1ObjType(String objType) {
		m_AOB1ObjType = objType;
	}

	public void setAOB1ObjCode(String objCode) {
		m_AOB1ObjCode = objCode;
	}

	/**
	 * The task is scheduled before the tick and interval are stored, and the result is always 0.
	 */
	public int startChecking(long interval) {
		this.msgTask = new MsgTask(this);
		MessageMgr.INSTANCE.scheduleTimer(interval, msgTask);
		m_CreatedTick = System.currentTimeMillis();
		m_TimerInterval = interval;
		return 0;
	}

	public void scheduleTimer() {
		this.msgTask = new MsgTask(this);
		MessageMgr.INSTANCE.scheduleTimer(m_TimerInterval, msgTask);
	}

	public MsgTask getMagTask() {
		return msgTask;
	}

	/**
	 * All three steps share one connection: the ALR1 status (E or S), the AOB1 confirmation (E or
	 * Y), then TmSp_OutboxSync. Failures in the first two are only logged. The result reflects
	 * only the procedure: 0, -1 on SQLException or without a connection, or the procedure's return
	 * code.
	 */
	protected int updateMsgStatus(boolean isError) {
		int ret = 0;
		PreparedStatement psALR1 = null;
		PreparedStatement psAOB1 = null;
		Connection conn = null;
		try {
			String status = isError ? "E" : "S";
			String sqlStr = "update ALR1 set \"Status\" = '" + status + "' where \"Code\" = ? and \"LineId\" = ?";
			conn = MessageMgr.INSTANCE.getDbConnection(m_DbName);
			if (conn == null) {
				logger.error("cannot create connection to database " + m_DbName);
				return -1;
			}
			// With autocommit on, the ALR1 update and later the AOB1 update each commit on their
			// own, so a failure in one never undoes the other.
			conn.setAutoCommit(true);
			psALR1 = conn.prepareStatement(sqlStr);
			psALR1.setInt(1, m_ALR1MsgCode);
			psALR1.setInt(2, m_ALR1MsgLine);
			psALR1.executeUpdate();
			conn.setAutoCommit(true);
		} catch (SQLException e) {
			logger.error("updateMsgStatus  failed, update ALR1 failed", e);
		} finally {
			DbUtils.close(psALR1);
		}

		try {
			String sqlStr = "update AOB1 set \"Confirmed4\"=?, \"ConfDate4\"=?, \"ConfTime4\"=?" + "  where \"AlertCode\"=?" + " and \"ObjType\"=?"
					+ " and \"ObjCode\"=?";
			// Reuses the connection from the first step, and this block runs even when the ALR1
			// update threw.
			psAOB1 = conn.prepareStatement(sqlStr);
			String status = isError ? "E" : "Y";
			psAOB1.setString(1, status);
			psAOB1.setDate(2, MessageEntity.getDate());
			psAOB1.setInt(3, MessageEntity.getTime());
			psAOB1.setInt(4, m_ALR1MsgCode);
			psAOB1.setString(5, m_AOB1ObjType);
			psAOB1.setString(6, m_AOB1ObjCode);
			psAOB1.executeUpdate();
		} catch (SQLException e) {
			logger.error("updateMsgStatus  failed, update AOB1 failed", e);
		} finally {
			DbUtils.close(psAOB1);
		}
		
		try {
			// On HANA the procedure is called with no return value, which leaves ret at 0;
			// elsewhere its integer return code becomes the result.
			if (DbUtils.isHanaDb()) {
				CallableStatement cstmt = conn.prepareCall("{call TmSp_OutboxSync()}");
				cstmt.execute();

			} else {
				CallableStatement cstmt = conn.prepareCall("{? = call TmSp_OutboxSync()}");
				cstmt.registerOutParameter(1, Types.INTEGER);
				cstmt.execute();

				ret = cstmt.getInt(1);
			}
		} catch (SQLException e) {
			// Returning here still runs the finally block, which closes the connection and logs
			// the -1.
			ret = -1;
			return ret;
		} finally {
			DbUtils.close(conn);
			if (ret != 0) {
				logger.error("BaseValidator::updateMsgStatus::Launch 'TmSp_OutboxSync' procedure failed [{}]", ret);
			}
		}
		return ret;
	}

	/**
	 * Returns 0 on success and -1 when the database path fails; the email path returns whatever
	 * send returns.
	 */
	protected int sendNotificationMsg(String subject, String body) {
		EmailMsg mailMsg = new EmailMsg();
		String lSubject = subject;
		String lBody = body;
		Connection conn = null;
		int ret = 0;
		PreparedStatement psONNM = null;
		PreparedStatement psOALR = null;
		PreparedStatement psOAIB = null;
		ResultSet rsONNM = null;

		boolean sendByInternalEmail = configMgr.getSettings(FaxSettings.class).getSendNotificationByInternalMail();
		// With the internal-mail flag off, the sender address mails itself and no database is
		// touched.
		if (!sendByInternalEmail) {
			mailMsg.setFromName("SBO Mailer");
			mailMsg.setFromAddress(m_SenderMail);
			mailMsg.setSubject(lSubject);
			mailMsg.setBody(lBody);
			mailMsg.addRecipient(m_SenderMail, m_SenderMail, m_ALR1MsgLine, m_AOB1ObjType, m_AOB1ObjCode);
			return mailMsg.send();
		}
		// Find the max key in ONNM
		lSubject = lSubject.replaceAll("\'", "");
		lBody = lBody.replaceAll("\'", "");
		conn = MessageMgr.INSTANCE.getDbConnection(m_DbName);
		if (conn == null) {
			ret = -1;
			logger.error("cannot create connection to database " + m_DbName);
			return ret;
		}
		try {
			long nnmValue = 1;
			// Autocommit is off so that the ONNM, OALR and OAIB writes commit together below, or
			// are rolled back together on any SQLException.
			conn.setAutoCommit(false);
			String sqlStr = "select * from ONNM where \"ObjectCode\" = 81";
			psONNM = conn.prepareStatement(sqlStr);
			rsONNM = psONNM.executeQuery();
			if (rsONNM.next()) {
				// Column 2 holds the current key. For example, 41 becomes 42, which is written
				// back as AutoKey and used as the OALR Code and the OAIB AlertCode. Without the
				// row, 1 is used and ONNM is left unchanged.
				nnmValue = rsONNM.getInt(2);
				nnmValue++;
				DbUtils.close(psONNM);
				sqlStr = "update ONNM set \"AutoKey\" = " + nnmValue + " where \"ObjectCode\" = 81";
				psONNM = conn.prepareStatement(sqlStr);
				psONNM.executeUpdate();
				logger.info("update ONNM successfully");
			} else {
				logger.error("there is no record with ObjectCode 81 in ONNM");
			}
			sqlStr = "insert into OALR (" + "\"Code\", " + "\"Type\", " + "\"Priority\", "
					+ "\"Subject\", " + "\"UserText\", " + "\"UserSign\")" + " values ("
					+ nnmValue + ", 'M', 1, ?, ?, -1)";
			psOALR = conn.prepareStatement(sqlStr);
			psOALR.setString(1, lSubject);
			psOALR.setString(2, lBody);
			psOALR.executeUpdate();
			logger.info("update OALR successfully");
			// The OAIB row delivers the alert, unopened and unread, to user m_SenderSig, stamped
			// with the date and time from MessageEntity.
			sqlStr = "insert into OAIB (" + "\"AlertCode\", " + "\"UserSign\", " + "\"Opened\", "
					+ "\"RecDate\", " + "\"RecTime\", " + "\"WasRead\", " + "\"Deleted\")"
					+ " values (" + nnmValue + ", " + m_SenderSig + ", 'N', '" + MessageEntity.getDate() 
					+ "', '" + MessageEntity.getTime() + "', 'N', 'N')";
			psOAIB = conn.prepareStatement(sqlStr);
			psOAIB.executeUpdate();
			logger.info("update OAIB successfully");
			conn.commit();
		} catch (SQLException e) {
			ret = -1;
			try {
				conn.rollback();
				logger.error("sendNotificationMsg failed, already rollback");
			} catch (SQLException re) {
				logger.error("sendNotificationMsg failed, rollback failed", e);
			}
		} finally {
			DbUtils.close(psONNM);
			DbUtils.close(psOALR);
			DbUtils.close(psOAIB);
			DbUtils.close(conn);
			logger.info("sendNotificationMsg successfully");
		}
		return (ret);
	}
}
