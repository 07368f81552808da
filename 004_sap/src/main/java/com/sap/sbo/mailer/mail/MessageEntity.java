package com.sap.sbo.mailer.mail;

import com.sap.sbo.mailer.util.DbUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A MessageEntity retains data of a message entity.
 * Subclass MUST implement ${link #send} method to actually send a message.</p>
 * @see MSFaxMsg
 */
public abstract class MessageEntity {
	private Logger logger = LoggerFactory.getLogger(MessageEntity.class);
	
	private Connection commonDbConn;
	private Connection dbConn;
	private String dbName;
	private int alrMsgCode;
	/**
	 * Keys are insertion positions 0..n-1, assigned by addRecipient. The getNth* lookups rely on
	 * that, so a map given to setRecipients needs the same keys.
	 */
	private Map<Integer, RecipientInfo> recipients = new HashMap<Integer, RecipientInfo>();
	private Map<Integer, AttachmentInfo> attachments = new HashMap<Integer, AttachmentInfo>();
	private String subject;
	private String body;
	private long numOfCols = 0;
	private String data;
	private String dataParams;
	private String fromName;
	private String fromAddress;
	private int userSig;
	private boolean isL2R;
	private int priority = 1;
	private String lastErrorText;
	
	private static final String VAL_MESSAGE = "M";
	
	/**
	 * Mark records at ${link #alrMsgCode} and ${link #recipients} processed.
	 * @return int performing status(negative if failure happen).
	 */
	public int markRecordInProcess() {
		int ret = 0;		
		for(Map.Entry<Integer, RecipientInfo> mapEntry: this.recipients.entrySet()) {
			// Every recipient is attempted even after a failure. Only the last recipient's status
			// is returned, and earlier failures appear only in the log.
			ret = this.markOneRecordInProcess(mapEntry.getValue().getAlrLineId());
			if(ret != 0) {
				String sError = String.format("Failed to mark the records as processed [%d]", ret);
				logger.error(sError);
			}
		}
		return ret;
	}
	
	/**
	 * Mark records at ${link #alrMsgCode} and ${link #recipients} done successfully.
	 * @return int performing status(negative if failure happen).
	 */
	public int markRecordSuccess() {
		int ret = 0;
		for(Map.Entry<Integer, RecipientInfo> mapEntry: this.recipients.entrySet()) {
			RecipientInfo ri = mapEntry.getValue();
			// As with the in-process pass, the result reflects the last recipient only.
			ret = this.markOneRecordSuccess(ri.getAobObjectType(), ri.getAobObjectCode(), ri.getAlrLineId());
			if(ret != 0) {
				String sError = String.format("Failed to mark records success [%d]", ret);
				logger.error(sError);
			}
		}
		return ret;
	}
	
	/**
	 * Mark records at ${link #alrMsgCode} and ${link #recipients} performing with error.
	 * @return int performing status(negative if failure happen).
	 */
	public int markRecordError() {
		int ret = 0;
		for(Map.Entry<Integer, RecipientInfo> mapEntry: this.recipients.entrySet()) {
			RecipientInfo ri = mapEntry.getValue();
			ret = this.markOneRecordError(ri.getAobObjectType(), ri.getAobObjectCode(), ri.getAlrLineId());
			if(ret != 0) {
				String sError = String.format("Failed to mark records error [%d]", ret);
				logger.error(sError);
			}
		}
		return ret;
	}
	
	/**
	 * Mark one record as done successfully.
	 */
	public int markOneRecordSuccess(String objType, String objKey, int lineId) {
		PreparedStatement psALR1 = null;
		//--1 Update ALR1
		try {
			// Autocommit makes each update commit on its own. A failure in the AOB1 step does not
			// undo the ALR1 status already written.
			this.dbConn.setAutoCommit(true);
			String sqlStr = "update ALR1 set \"Status\"='S' where \"Code\"=? and \"LineId\"=?";
			psALR1 = dbConn.prepareStatement(sqlStr);
			psALR1.setInt(1, alrMsgCode);
			psALR1.setInt(2, lineId);
			psALR1.executeUpdate();
		} catch (SQLException e) {
			// An ALR1 failure is logged and not returned. The AOB1 step still runs, and only that
			// step can make the method return -1.
			logger.error("MarkOneRecordInProcess::Update ALR1 failed", e);
		} finally {
			DbUtils.close(psALR1);
		}
				
		//--2 Update AOB1
		PreparedStatement psOALR = null;
		ResultSet rsOALR = null;
		PreparedStatement psAOB1 = null;
		CallableStatement cstmt = null;
		try {
			this.dbConn.setAutoCommit(true);
			String alertType = "";
			String sqlStr = "select * from OALR where \"Code\"=?";
			psOALR = this.dbConn.prepareStatement(sqlStr);
			psOALR.setInt(1, this.alrMsgCode);
			rsOALR = psOALR.executeQuery();
			if(rsOALR.next()) {
				alertType = rsOALR.getString(2);
			}
			
			Date date = MessageEntity.getDate();
			int time = MessageEntity.getTime();
			// The subclass decides which of the four confirmation column sets is written. Only 1
			// to 4 prepare a statement.
			switch(this.getConfFieldNum()) {
				case 1:
					psAOB1 = dbConn.prepareStatement("update AOB1 set \"Confirmed1\"=?, \"ConfDate1\"=?, \"ConfTime1\"=?  where \"AlertCode\"=? and \"ObjType\"=? and \"ObjCode\"=?");
					break;
				case 2:
					psAOB1 = dbConn.prepareStatement("update AOB1 set \"Confirmed2\"=?, \"ConfDate2\"=?, \"ConfTime2\"=?  where \"AlertCode\"=? and \"ObjType\"=? and \"ObjCode\"=?");
					break;
				case 3:
					psAOB1 = dbConn.prepareStatement("update AOB1 set \"Confirmed3\"=?, \"ConfDate3\"=?, \"ConfTime3\"=?  where \"AlertCode\"=? and \"ObjType\"=? and \"ObjCode\"=?");
					break;
				case 4:
					psAOB1 = dbConn.prepareStatement("update AOB1 set \"Confirmed4\"=?, \"ConfDate4\"=?, \"ConfTime4\"=?  where \"AlertCode\"=? and \"ObjType\"=? and \"ObjCode\"=?");
					break;
				default:
					break;
			}
			
			// "Y" marks the confirmation, matching getSuccessValue.
			psAOB1.setString(1, "Y");
			psAOB1.setDate(2, date);
			psAOB1.setInt(3, time);
			psAOB1.setInt(4, this.alrMsgCode);
			psAOB1.setString(5, objType);
			psAOB1.setString(6, objKey);
			psAOB1.executeUpdate();
			
			//3. Launch 'TmSp_OutboxSync' stored procedure for the open database.
			if(DbUtils.isHanaDb()) {
				cstmt = this.dbConn.prepareCall("{call TmSp_OutboxSync()}");
				cstmt.execute();
			} else {
				cstmt = this.dbConn.prepareCall("{? = call TmSp_OutboxSync()}");
				cstmt.registerOutParameter(1, Types.INTEGER);
				cstmt.execute();
				int ret = cstmt.getInt(1);
				if(ret != 0)
					logger.error("MessageEntity::MarkOneRecordSuccess::Launch 'TmSp_OutboxSync' procedure failed [%d]", ret);
			}
		} catch (SQLException e) {
			logger.error("MarkOneRecordInProcess::Update SQL failed", e);
			return -1;
		} finally {
			DbUtils.close(rsOALR);
			DbUtils.close(psOALR);
			DbUtils.close(psAOB1);
			DbUtils.close(cstmt);
		}
		
		return 0;
	}
	
	/**
	 * Mark one record as performing with error.
	 * @param objType
	 * @param objKey
	 * @param lineId
	 * @return int -1 if the AOB1 update failed, 0 otherwise.
	 */
	public int markOneRecordError(String objType, String objKey, int lineId) {
		//1. update ALR1
		PreparedStatement psALR1 = null;
		try {
			this.dbConn.setAutoCommit(true);
			// Same two-step flow as markOneRecordSuccess, writing "E" to both ALR1 status and the
			// AOB1 confirmation column.
			String sqlStr = "update ALR1 set \"Status\"='E' where \"Code\"=? and \"LineId\"=?";
			psALR1 = dbConn.prepareStatement(sqlStr);
			psALR1.setInt(1, this.alrMsgCode);
			psALR1.setInt(2, lineId);
			psALR1.executeUpdate();
			psALR1.close();
		} catch (SQLException e) {
			// As on success, an ALR1 failure does not affect the return value.
			logger.error("MarkOneRecordInProcess::Update ALR1 failed", e);
		} finally {
			DbUtils.close(psALR1);
		}
		
		//2. update 'AOB1' table for this alert.
		PreparedStatement psAOB1 = null;
		CallableStatement cstmt = null;
		try {
			this.dbConn.setAutoCommit(true);			
			Date date = MessageEntity.getDate();
			int time = MessageEntity.getTime();
			switch(this.getConfFieldNum()) {
				case 1:
					psAOB1 = dbConn.prepareStatement("update AOB1 set \"Confirmed1\"=?, \"ConfDate1\"=?, \"ConfTime1\"=?  where \"AlertCode\"=? and \"ObjType\"=? and \"ObjCode\"=?");
					break;
				case 2:
					psAOB1 = dbConn.prepareStatement("update AOB1 set \"Confirmed2\"=?, \"ConfDate2\"=?, \"ConfTime2\"=?  where \"AlertCode\"=? and \"ObjType\"=? and \"ObjCode\"=?");
					break;
				case 3:
					psAOB1 = dbConn.prepareStatement("update AOB1 set \"Confirmed3\"=?, \"ConfDate3\"=?, \"ConfTime3\"=?  where \"AlertCode\"=? and \"ObjType\"=? and \"ObjCode\"=?");
					break;
				case 4:
					psAOB1 = dbConn.prepareStatement("update AOB1 set \"Confirmed4\"=?, \"ConfDate4\"=?, \"ConfTime4\"=?  where \"AlertCode\"=? and \"ObjType\"=? and \"ObjCode\"=?");
					break;
				default:
					break;
			}
			
			psAOB1.setString(1, "E");
			psAOB1.setDate(2, date);
			psAOB1.setInt(3, time);
			psAOB1.setInt(4, this.alrMsgCode);
			psAOB1.setString(5, objType);
			psAOB1.setString(6, objKey);
			psAOB1.executeUpdate();
			psAOB1.close();
			
			if(DbUtils.isHanaDb()) {
				cstmt = this.dbConn.prepareCall("{call TmSp_OutboxSync()}");
				cstmt.execute();
			} else {
				cstmt = this.dbConn.prepareCall("{? = call TmSp_OutboxSync()}");
				cstmt.registerOutParameter(1, Types.INTEGER);
				cstmt.execute();
				int ret = cstmt.getInt(1);
				if(ret != 0)
					logger.error("MessageEntity::MarkOneRecordSuccess::Launch 'TmSp_OutboxSync' procedure failed [%d]", ret);
			}
		} catch (SQLException e) {
			logger.error("MarkOneRecordInProcess::Update SQL failed", e);
			return -1;
		} finally {
			DbUtils.close(psAOB1);
			DbUtils.close(cstmt);
		}
		
		return 0;
	}
	
	/**
	 * Send a message to its all recipient.
	 * @return int Negative if failure happen, 0 otherwise.
	 */
	public abstract int send();
	public abstract int getConfFieldNum();
	public String getSuccessValue() { return "Y"; }
	
	
	public String fixLF2CrLf(String inStr, boolean isHtml, boolean clearCR) {
		if(isHtml) {
			// Only carriage returns are rewritten, and line feeds pass through. HTML takes
			// precedence over clearCR. "a\rb" gives "a<Br>b", "a b" or "a\r\nb".
			return inStr.replace("\r", "<Br>");
		}

		if(clearCR) {
			return inStr.replace("\r", " ");
		}
		
		return inStr.replace("\r", "\r\n");
	}
	
	public void addRecipient(String name, String address, int lineId, String objType, String objCode) {
		RecipientInfo r = new RecipientInfo();
		r.setNameTo(name);
		r.setAddress(address);
		r.setAlrLineId(lineId);
		r.setAobObjectType(objType);
		r.setAobObjectCode(objCode);
		// The current size becomes the key, keeping keys 0..n-1 while only this method adds
		// entries.
		this.recipients.put(this.recipients.size(), r);
	}
	
	public void clearRecipients() {
		this.recipients.clear();
	}
	
	public void addAttachment(String fileName, String filePath) {
		AttachmentInfo a = new AttachmentInfo();
		a.setFileName(fileName);
		a.setFilePath(filePath);
		this.attachments.put(this.attachments.size(), a);
	}
	
	public void clearAttachment() {
		this.attachments.clear();
	}

	//----------------------------------------------------------- Getters/ Setters
	public Connection getDbConn() {
		return dbConn;
	}

	public void setDbConn(Connection dbConn) {
		this.dbConn = dbConn;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public int getAlrMsgCode() {
		return alrMsgCode;
	}

	public void setAlrMsgCode(int alrMsgCode) {
		this.alrMsgCode = alrMsgCode;
	}

	public Map<Integer, RecipientInfo> getRecipients() {
		return recipients;
	}

	public void setRecipients(Map<Integer, RecipientInfo> recipients) {
		this.recipients = recipients;
	}

	public Map<Integer, AttachmentInfo> getAttachments() {
		return attachments;
	}

	public void setAttachments(Map<Integer, AttachmentInfo> attachments) {
		this.attachments = attachments;
	}

	public String getSubject() {
		// Null, empty and whitespace-only values all come back as "". The other text getters do
		// the same.
		return StringUtils.isNotBlank(subject) ? subject : "";
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return StringUtils.isNotBlank(body) ? body : "";
	}

	public void setBody(String body) {
		this.body = body;
	}

	public long getNumOfCols() {
		return numOfCols;
	}

	public void setNumOfCols(long numOfCols) {
		this.numOfCols = numOfCols;
	}

	public String getData() {
		return StringUtils.isNotBlank(data) ? data : "";
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getDataParams() {
		return StringUtils.isNotBlank(dataParams) ? dataParams : "";
	}

	public void setDataParams(String dataParams) {
		this.dataParams = dataParams;
	}

	public String getFromName() {
		return StringUtils.isNotBlank(fromName) ? fromName : "";
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getFromAddress() {
		return StringUtils.isNotBlank(fromAddress) ? fromAddress : "";
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public int getUserSig() {
		return userSig;
	}

	public void setUserSig(int userSig) {
		this.userSig = userSig;
	}

	public boolean isL2R() {
		return isL2R;
	}

	public void setL2R(boolean isL2R) {
		this.isL2R = isL2R;
	}

	public String getLastErrorText() {
		return lastErrorText;
	}

	public void setLastErrorText(String lastErrorText) {
		this.lastErrorText = lastErrorText;
	}

	//對應 ALR1 記錄，而不是所有 ALR1 的記錄
	private int markOneRecordInProcess(int lineId) {
		int ret = 0;
		// Set status to 'P' for the line in ALR1.
		String sqlStr = "update ALR1 set \"Status\"='P' where \"Code\"=? and \"LineId\"=?";
		PreparedStatement ps = null;
		try {
			dbConn.setAutoCommit(true);
			ps = dbConn.prepareStatement(sqlStr);
			ps.setInt(1,alrMsgCode);
			ps.setInt(2, lineId);
			ps.executeUpdate();
		} catch (SQLException e) {
			String sError = String.format("MarkOneRecordInProcess::Query SQL failed [%d]", ret);
			logger.error(sError, e);
			ret = -1;
			return ret;
		} finally {
			DbUtils.close(ps);
		}
		return ret;
	}
	
	//----------------------------------------------------------- class function
	public static Date getDate() {
		java.util.Date sentDate = new java.util.Date();
		// Clears hours, minutes and seconds of the current local time, giving that day's start for
		// the ConfDate columns.
		sentDate.setHours(0);
		sentDate.setMinutes(0);
		sentDate.setSeconds(0);
		Date date = new Date(sentDate.getTime());
		return date;
	}
	
	public static int getTime() {
		java.util.Date sentDate = new java.util.Date();
		int hours = sentDate.getHours();
		int minutes = sentDate.getMinutes();
		
		String sHou = String.format("%d", hours);
		String sMin = String.format("%d", minutes);
		// Zero-pads to HHmm before parsing, so the leading zero is lost in the int: 09:05 gives
		// "0905", stored as 905, and 14:30 gives 1430.
		if(sHou.length() == 1) sHou = "0" + sHou;
		if(sMin.length() == 1) sMin = "0" + sMin;
		String timeStr = sHou + sMin;
		int time = Integer.valueOf(timeStr);
		
		return time;
	}

	public Connection getCommonDbConn() {
		return commonDbConn;
	}

	public void setCommonDbConn(Connection commonDbConn) {
		this.commonDbConn = commonDbConn;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public int getRecipientsLen() {
		return this.recipients.size();
	}
	
	public String getNthRecipientAddress(int i) {
		// Lookup is by key, so this works only while keys are 0..size-1. Out of range logs and
		// returns "".
		if (i >= 0 && i < this.recipients.size()) {
			return this.recipients.get(i).getAddress();
		} else {
			logger.error("getNthRecipientAddress: invalid index " + Integer.toString(i));
			return "";
		}
	}
	
	public String getNthRecipientNameTo(int i) {
		if (i >= 0 && i < this.recipients.size()) {
			return this.recipients.get(i).getNameTo();
		} else {
			logger.error("getNthRecipientNameTo: invalid index " + Integer.toString(i));
			return "";
		}
	}
	
	public int getNthRecipientALRLineID(int i) {
		if (i >= 0 && i < this.recipients.size()) {
			return this.recipients.get(i).getAlrLineId();
		} else {
			logger.error("getNthRecipientALRLineID: invalid index " + Integer.toString(i));
			// -1 flags a bad index, since the line-ID getters return an int.
			return -1;
		}
	}
	
	public String getNthRecipientAOBObjCode(int i) {
		if (i >= 0 && i < this.recipients.size()) {
			return this.recipients.get(i).getAobObjectCode();
		} else {
			logger.error("getNthRecipientAOBObjCode: invalid index " + Integer.toString(i));
			return "";
		}
	}
	
	public String getNthRecipientAOBObjType(int i) {
		if (i >= 0 && i < this.recipients.size()) {
			return this.recipients.get(i).getAobObjectType();
		} else {
			logger.error("getNthRecipientAOBObjType: invalid index " + Integer.toString(i));
			return "";
		}
	}
	
	public int getAttachmentsLen() {
		return this.attachments.size();
	}
	
	public String getNthAttachmentFilePath(int i) {
		if (i >= 0 && i < this.attachments.size()) {
			return this.attachments.get(i).getFilePath();
		} else {
			logger.error("getNthAttachmentFilePath: invalid index " + Integer.toString(i));
			return "";
		}
	}
	
	public String getNthAttachmentFileName(int i) {
		if (i >= 0 && i < this.attachments.size()) {
			return this.attachments.get(i).getFileName();
		} else {
			logger.error("getNthAttachmentFileName: invalid index " + Integer.toString(i));
			return "";
		}
	}
}
