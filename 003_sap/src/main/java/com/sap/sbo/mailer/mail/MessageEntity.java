/*
 * Holds one outgoing alert message (sender, subject, body, data text, recipients and attachments)
 * and records its delivery progress in the company database through dbConn. A caller fills the
 * fields and adds recipients, then calls markRecordInProcess, the subclass's send, and then
 * markRecordSuccess or markRecordError. Each mark method walks the recipients and writes a status
 * letter into the ALR1 row keyed by alrMsgCode and that recipient's line id. The success and error
 * paths also stamp the AOB1 confirmation columns chosen by getConfFieldNum and then run the
 * TmSp_OutboxSync procedure. Recipients and attachments are kept in maps keyed 0, 1, 2 in
 * insertion order, and the index-based getters depend on those keys.
 */
package com.sap.sbo.mailer.mail;

import com.sap.sbo.mailer.setting.MailerSettings;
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
 * 邮件内容实体基类
 * <p>A MessageEntity retains data of a message entity.
 * Subclass MUST implement ${link #send} method to actually send a message.</p>
 * @see MSFaxMsg
 */
public abstract class MessageEntity { 

    private Logger logger = LoggerFactory.getLogger(MessageEntity.class);

    // 公用数据库连接
    private Connection commonDbConn;
    // 该实体对应的数据库连接
    private Connection dbConn;
    // 该实体对应的数据库名称
    private String dbName;
    // 对应的邮件信息在表ALR*中的主键
    private int alrMsgCode;
    // 邮件接收人
    private Map<Integer, RecipientInfo> recipients = new HashMap<Integer, RecipientInfo>();
    // 邮件附件
    private Map<Integer, AttachmentInfo> attachments = new HashMap<Integer, AttachmentInfo>();
    // 邮件标题
    private String subject;
    // 邮件正文
    private String body;
    // 列数
    private long numOfCols = 0;
    // data部分内容
    private String data;
    // dataParams部分内容
    private String dataParams;
    // 发件者姓名
    private String fromName;
    // 发件者邮件地址
    private String fromAddress;
    // 邮箱对应的用户的内码
    private int userSig;
    private boolean isL2R;
    // 发送优先级，初始化为1
    private int priority = 1;
    // 出错信息
    private String lastErrorText;
    // 邮件配置信息
    private MailerSettings ms;
    
    private static final String VAL_MESSAGE = "M";
 
    /**
     * 标记需要发送的ALR行为处理中状态
     * <p/>
     * 
     * @return 0为成功，非零为失败
     * Mark records at ${link #alrMsgCode} and ${link #recipients} processed.
     * @return int performing status(negative if failure happen).
     */
    public int markRecordInProcess() {
        // The last failure is returned, so a later 0 does not hide it. With no recipients the
        // result is 0.
        int ret = 0;
        // Each recipient is marked in turn, and a failing row does not stop the loop, so the
        // remaining rows are still set to 'P'.
        for (Map.Entry<Integer, RecipientInfo> mapEntry : recipients.entrySet()) {
            int one = markOneRecordInProcess(mapEntry.getValue().getAlrLineId());
            if (one != 0) {
                ret = one;
                String sError = String.format("Failed to mark the records as processed [%d]", ret);
                logger.error(sError);
            }
        }
        return ret;
    }

    /**
     * 标记需要发送的ALR行为处理成功
     * <p/>
     * 
     * @return 0为成功，非零为失败
     * Mark records at ${link #alrMsgCode} and ${link #recipients} done successfully.
     * @return int performing status(negative if failure happen).
     */
    public int markRecordSuccess() {
        // Worked case: three recipients whose rows return 0, -1, 0 give -1. The per-recipient
        // method returns -1 only when its AOB1 or outbox step throws, so an ALR1 failure on its
        // own still yields 0 here.
        int ret = 0;
        for (Map.Entry<Integer, RecipientInfo> mapEntry : recipients.entrySet()) {
            RecipientInfo ri = mapEntry.getValue();
            // Object type and code come from the recipient, so each recipient confirms its own
            // AOB1 row under the same alert code.
            int one = markOneRecordSuccess(ri.getAobObjectType(), ri.getAobObjectCode(), ri.getAlrLineId());
            if (one != 0) {
                ret = one;
                String sError = String.format("Failed to mark records success [%d]", ret);
                logger.error(sError);
            }
        }
        return ret;
    }

    /**
     * 标记需要发送的ALR行为处理错误
     * <p/>
     * 
     * @return 0为成功，非零为失败
     * Mark records at ${link #alrMsgCode} and ${link #recipients} performing with error.
     * @return int performing status(negative if failure happen).
     */
    public int markRecordError() {
        // This gathers results the same way as markRecordSuccess, but each row gets 'E' in ALR1
        // and in the AOB1 confirmation column.
        int ret = 0;
        for (Map.Entry<Integer, RecipientInfo> mapEntry : recipients.entrySet()) {
            RecipientInfo ri = mapEntry.getValue();
            int one = markOneRecordError(ri.getAobObjectType(), ri.getAobObjectCode(), ri.getAlrLineId());
            if (one != 0) {
                ret = one;
                String sError = String.format("Failed to mark records error [%d]", ret);
                logger.error(sError);
            }
        }
        return ret;
    }

    /**
     * 标记一条ALR行为处理成功
     * Mark one record as done successfully.
     * <p/>
     * 
     * @return 0为成功，非零为失败
     */
    public int markOneRecordSuccess(String objType, String objKey, int lineId) {
        // 更新消息行Status
        //--1 Update ALR1
        PreparedStatement psALR1 = null;
        try {
            // Auto-commit makes this status change permanent on its own, so it stays even if the
            // AOB1 update or the outbox call below fails.
            dbConn.setAutoCommit(true);
            String sqlStr = "update ALR1 set \"Status\"='S' where \"Code\"=? and \"LineId\"=?";
            psALR1 = dbConn.prepareStatement(sqlStr);
            psALR1.setInt(1, alrMsgCode);
            psALR1.setInt(2, lineId);
            psALR1.executeUpdate();
        } catch (SQLException e) {
            // A failure here is only logged; the method still goes on to AOB1 and can return 0.
            logger.error("MarkOneRecordInProcess::Update ALR1 failed", e);
        } finally {
            DbUtils.close(psALR1);
        }

        PreparedStatement psOALR = null;
        ResultSet rsOALR = null;
        PreparedStatement psAOB1 = null;
        CallableStatement cstmt = null;
        try {
            dbConn.setAutoCommit(true);
            String alertType = "";
            String sqlStr = "select * from OALR where \"Code\"=?";
            psOALR = dbConn.prepareStatement(sqlStr);
            psOALR.setInt(1, alrMsgCode);
            rsOALR = psOALR.executeQuery();
            if (rsOALR.next()) {
                alertType = rsOALR.getString(2);
            }
            // Date and time are taken once, so the AOB1 date and HHmm time columns describe the
            // same moment. See getDate and getTime for their formats.
            Date date = getDate();
            int time = getTime();

            // 更新AOB1Confirmedx, ConfDatex和ConfTimex的状态
            // The subclass decides which of the four confirmation column sets is written. Only 1
            // to 4 prepare a statement.
            switch (getConfFieldNum()) {
            case 1:
                psAOB1 = dbConn.prepareStatement("update AOB1"
                        + " set \"Confirmed1\"=?, \"ConfDate1\"=?, \"ConfTime1\"=?  where \"AlertCode\"=? and \"ObjType\"=? and \"ObjCode\"=?");
                break;
            case 2:
                psAOB1 = dbConn.prepareStatement("update AOB1"
                        + " set \"Confirmed2\"=?, \"ConfDate2\"=?, \"ConfTime2\"=?  where \"AlertCode\"=? and \"ObjType\"=? and \"ObjCode\"=?");
                break;
            case 3:
                psAOB1 = dbConn.prepareStatement("update AOB1"
                        + " set \"Confirmed3\"=?, \"ConfDate3\"=?, \"ConfTime3\"=?  where \"AlertCode\"=? and \"ObjType\"=? and \"ObjCode\"=?");
                break;
            case 4:
                psAOB1 = dbConn.prepareStatement("update AOB1"
                        + " set \"Confirmed4\"=?, \"ConfDate4\"=?, \"ConfTime4\"=?  where \"AlertCode\"=? and \"ObjType\"=? and \"ObjCode\"=?");
                break;
            default:
                break;
            }
            // Parameters 1 to 3 fill the chosen Confirmed, ConfDate and ConfTime columns with 'Y',
            // today's date and the HHmm time. Parameters 4 to 6 select the AOB1 row by alert code,
            // object type and object code.
            psAOB1.setString(1, "Y");
            psAOB1.setDate(2, date);
            psAOB1.setInt(3, time);
            psAOB1.setInt(4, alrMsgCode);
            psAOB1.setString(5, objType);
            psAOB1.setString(6, objKey);
            psAOB1.executeUpdate();
            // 启动存储过程，同步至OUTBOX
            //3. Launch 'TmSp_OutboxSync' stored procedure for the open database.
            if (DbUtils.isHanaDb()) {
                // When DbUtils reports a HANA database, the procedure is called without a return
                // value, so no status is checked.
                cstmt = dbConn.prepareCall("{call TmSp_OutboxSync()}");
                cstmt.execute();
            } else {
                // Elsewhere the JDBC escape registers an INTEGER return value. A non-zero result
                // is only logged, and the method still returns 0.
                cstmt = dbConn.prepareCall("{? = call TmSp_OutboxSync()}");
                cstmt.registerOutParameter(1, Types.INTEGER);
                cstmt.execute();
                int ret = cstmt.getInt(1);
                if (ret != 0) {
                    logger.error(String.format("MessageEntity::MarkOneRecordSuccess::Launch 'TmSp_OutboxSync' procedure failed [%d]", ret));
                }
            }
        } catch (SQLException e) {
            logger.error("MarkOneRecordInProcess::Update SQL failed", e);
            // -1 comes back only for an SQL error from the OALR query, the AOB1 update or the
            // procedure call. The finally block closes whichever statements were opened.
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
     * 标记一条ALR行为处理错误
     * Mark one record as performing with error.
     * @return int -1 if the AOB1 update failed, 0 otherwise.
     * <p/>
     * 
     * @return 0为成功，非零为失败
     */
    public int markOneRecordError(String objType, String objKey, int lineId) {
        // 更新信息行Status为Error
        //1. update ALR1
        PreparedStatement psALR1 = null;
        try {
            // As on the success path, auto-commit keeps the 'E' status even if the later steps
            // fail.
            dbConn.setAutoCommit(true);
            String sqlStr = "update ALR1"
                    + " set \"Status\"='E' where \"Code\"=? and \"LineId\"=?";
            psALR1 = dbConn.prepareStatement(sqlStr);
            psALR1.setInt(1, alrMsgCode);
            psALR1.setInt(2, lineId);
            psALR1.executeUpdate();
            // The statement is closed here and again in finally. Closing an already closed JDBC
            // statement has no effect.
            psALR1.close();
        } catch (SQLException e) {
            logger.error("MarkOneRecordInProcess::Update ALR1 failed", e);
        } finally {
            DbUtils.close(psALR1);
        }

        PreparedStatement psAOB1 = null;
        CallableStatement cstmt = null;
        try {
            dbConn.setAutoCommit(true);
            Date date = getDate();
            int time = getTime();

            // 更新AOB1Confirmedx, ConfDatex和ConfTimex的状态
            // The subclass decides which of the four confirmation column sets is written. Only 1
            // to 4 prepare a statement.
            switch (getConfFieldNum()) {
            case 1:
                psAOB1 = dbConn.prepareStatement("update AOB1"
                        + " set \"Confirmed1\"=?, \"ConfDate1\"=?, \"ConfTime1\"=?  where \"AlertCode\"=? and \"ObjType\"=? and \"ObjCode\"=?");
                break;
            case 2:
                psAOB1 = dbConn.prepareStatement("update AOB1"
                        + " set \"Confirmed2\"=?, \"ConfDate2\"=?, \"ConfTime2\"=?  where \"AlertCode\"=? and \"ObjType\"=? and \"ObjCode\"=?");
                break;
            case 3:
                psAOB1 = dbConn.prepareStatement("update AOB1"
                        + " set \"Confirmed3\"=?, \"ConfDate3\"=?, \"ConfTime3\"=?  where \"AlertCode\"=? and \"ObjType\"=? and \"ObjCode\"=?");
                break;
            case 4:
                psAOB1 = dbConn.prepareStatement("update AOB1"
                        + " set \"Confirmed4\"=?, \"ConfDate4\"=?, \"ConfTime4\"=?  where \"AlertCode\"=? and \"ObjType\"=? and \"ObjCode\"=?");
                break;
            default:
                break;
            }
            // 'E' goes into the confirmation column in place of the 'Y' used on success, with the
            // same date, time and row key.
            psAOB1.setString(1, "E");
            psAOB1.setDate(2, date);
            psAOB1.setInt(3, time);
            psAOB1.setInt(4, alrMsgCode);
            psAOB1.setString(5, objType);
            psAOB1.setString(6, objKey);
            psAOB1.executeUpdate();
            psAOB1.close();

            // 启动存储过程，同步至OUTBOX
            //3. Launch 'TmSp_OutboxSync' stored procedure for the open database.
            if (DbUtils.isHanaDb()) {
                cstmt = dbConn.prepareCall("{call TmSp_OutboxSync()}");
                cstmt.execute();
            } else {
                cstmt = dbConn.prepareCall("{? = call TmSp_OutboxSync()}");
                cstmt.registerOutParameter(1, Types.INTEGER);
                cstmt.execute();
                int ret = cstmt.getInt(1);
                if (ret != 0) {
                    logger.error(String.format("MessageEntity::MarkOneRecordSuccess::Launch 'TmSp_OutboxSync' procedure failed [%d]", ret));
                }
            }
        } catch (SQLException e) {
            logger.error("MarkOneRecordInProcess::Update SQL failed", e);
            // Only an SQL error in the AOB1 or procedure step makes the result -1.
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

    /**
     * This picks which AOB1 confirmation set, 1 to 4, markOneRecordSuccess and markOneRecordError
     * write. Each subclass supplies its own number.
     */
    public abstract int getConfFieldNum();

    /**
     * Returns the same 'Y' letter that markOneRecordSuccess writes into AOB1.
     */
    public String getSuccessValue() {
        return "Y";
    }

    /**
     * Rewrites each carriage return: to "<Br>" for HTML, to a space when clearCR is set, or to CR
     * LF otherwise. isHtml takes precedence over clearCR. Example: "a\rb" with both flags false
     * becomes "a\r\nb". inStr must not be null.
     */
    public String fixLF2CrLf(String inStr, boolean isHtml, boolean clearCR) {
        if (isHtml) {
            return inStr.replace("\r", "<Br>");
        } else {
            if (clearCR) {
                return inStr.replace("\r", " ");
            } else {
                return inStr.replace("\r", "\r\n");
            }
        }
    }

    /**
     * The new key is the current size, so recipients added to an empty map get keys 0, 1, 2 in
     * order, which matches the index used by the getNth getters. Rows that share a line id are
     * kept as separate entries.
     */
    public void addRecipient(String name, String address, int lineId, String objType, String objCode) {
        RecipientInfo r = new RecipientInfo();
        r.setNameTo(name);
        r.setAddress(address);
        r.setAlrLineId(lineId);
        r.setAobObjectType(objType);
        r.setAobObjectCode(objCode);
        recipients.put(recipients.size(), r);
    }

    public void clearRecipients() {
        recipients.clear();
    }

    /**
     * Attachments use the same size-based keys as recipients, so getNthAttachment lookups follow
     * insertion order.
     */
    public void addAttachment(String fileName, String filePath) {
        AttachmentInfo a = new AttachmentInfo();
        a.setFileName(fileName);
        a.setFilePath(filePath);
        attachments.put(attachments.size(), a);
    }

    public void clearAttachment() {
        attachments.clear();
    }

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

    /**
     * The getNth getters look up keys 0 to size-1, so a map passed here needs to use those keys.
     */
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
        // Null, empty and whitespace-only subjects all read back as an empty string. The other
        // text getters below follow the same rule.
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

    // 标记单条ALR记录为处理中
    //對應 ALR1 記錄，而不是所有 ALR1 的記錄
    private int markOneRecordInProcess(int lineId) {
        // Returns -1 only when the ALR1 update throws; an update that matches no row still returns
        // 0.
        int ret = 0;
        String sqlStr = "update ALR1"
                + " set \"Status\"='P' where \"Code\"=? and \"LineId\"=?";
        PreparedStatement ps = null;
        try {
            dbConn.setAutoCommit(true);
            ps = dbConn.prepareStatement(sqlStr);
            ps.setInt(1, alrMsgCode);
            ps.setInt(2, lineId);
            ps.executeUpdate();
        } catch (SQLException e) {
            String sError = String.format("MarkOneRecordInProcess::Query SQL failed [%d]", ret);
            logger.error(sError, e);
            ret = -1;
        } finally {
            DbUtils.close(ps);
        }
        return ret;
    }

    /**
     * 获取系统日期(DATE)
     * <p/>
     * 
     */
    public static Date getDate() {
        // Hours, minutes and seconds are zeroed in the local time zone while milliseconds are
        // kept. The result carries today's date as a java.sql.Date.
        java.util.Date sentDate = new java.util.Date();
        sentDate.setHours(0);
        sentDate.setMinutes(0);
        sentDate.setSeconds(0);
        return new java.sql.Date(sentDate.getTime());
    }

    /**
     * 获取当前时间，格式为HHmm(INT)
     * <p/>
     * 
     */
    public static int getTime() {
        // Hours and minutes are padded to two digits, joined, then parsed back to an int, so the
        // leading zero is lost. Examples: 09:05 gives "0905" and returns 905, and 14:30 returns
        // 1430. The result ranges from 0 to 2359.
        java.util.Date sentDate = new java.util.Date();
        int hours = sentDate.getHours();
        int minutes = sentDate.getMinutes();
        String sHou = String.format("%d", hours);
        String sMin = String.format("%d", minutes);
        if (sHou.length() == 1) {
            sHou = "0" + sHou;
        }
        if (sMin.length() == 1) {
            sMin = "0" + sMin;
        }
        String timeStr = sHou + sMin;
        return Integer.valueOf(timeStr);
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
        return recipients.size();
    }

    public String getNthRecipientAddress(int i) {
        // Index i is used as a map key. Outside 0 to size-1, an error is logged and an empty
        // string comes back; for example, index 2 with two recipients.
        if (i >= 0 && i < recipients.size()) {
            return recipients.get(i).getAddress();
        } else {
            logger.error("getNthRecipientAddress: invalid index " + i);
            return "";
        }
    }

    public String getNthRecipientNameTo(int i) {
        if (i >= 0 && i < recipients.size()) {
            return recipients.get(i).getNameTo();
        } else {
            logger.error("getNthRecipientNameTo: invalid index " + i);
            return "";
        }
    }

    public int getNthRecipientALRLineID(int i) {
        if (i >= 0 && i < recipients.size()) {
            // Out of range gives -1 instead of an empty string, because the line id is an int.
            return recipients.get(i).getAlrLineId();
        } else {
            logger.error("getNthRecipientALRLineID: invalid index " + i);
            return -1;
        }
    }

    public String getNthRecipientAOBObjCode(int i) {
        if (i >= 0 && i < recipients.size()) {
            return recipients.get(i).getAobObjectCode();
        } else {
            logger.error("getNthRecipientAOBObjCode: invalid index " + i);
            return "";
        }
    }

    public String getNthRecipientAOBObjType(int i) {
        if (i >= 0 && i < recipients.size()) {
            return recipients.get(i).getAobObjectType();
        } else {
            logger.error("getNthRecipientAOBObjType: invalid index " + i);
            return "";
        }
    }

    public int getAttachmentsLen() {
        return attachments.size();
    }

    public String getNthAttachmentFilePath(int i) {
        // This uses the same bounds check as the recipient getters: an index outside 0 to size-1
        // logs an error and returns an empty string.
        if (i >= 0 && i < attachments.size()) {
            return attachments.get(i).getFilePath();
        } else {
            logger.error("getNthAttachmentFilePath: invalid index " + i);
            return "";
        }
    }

    public String getNthAttachmentFileName(int i) {
        if (i >= 0 && i < attachments.size()) {
            return attachments.get(i).getFileName();
        } else {
            logger.error("getNthAttachmentFileName: invalid index " + i);
            return "";
        }
    }

    public MailerSettings getMs() {
        return ms;
    }

    public void setMs(MailerSettings ms) {
        this.ms = ms;
    }
    
}
