/*
 * Sends a fax through a native library and carries the sender, subject and recipient details that
 * the status checks need. Construction reads the fax server address from the XML settings into a
 * static field shared by every instance and loads the native library, so both are in place before
 * send runs. The native sendFax does the sending, and job IDs gather in jobIDList. setOneFaxNotify
 * copies those IDs and one recipient's details into an MSFaxValidator and starts its checking.
 */
package com.sap.sbo.mailer.mail;

import com.sap.sbo.mailer.setting.ConfigMgr;
import com.sap.sbo.mailer.setting.FaxSettings;
import com.sap.sbo.mailer.util.LibraryLoader;
import com.sap.sbo.mailer.util.VarUtil;
import com.sap.sbo.mailer.util.XmlConfigMgr;

import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSFaxMsg extends MessageEntity {
	private ConfigMgr configMgr = XmlConfigMgr.INSTANCE;
	private Logger logger = LoggerFactory.getLogger(MSFaxMsg.class);
	
	/**
	 * Library name handed to LibraryLoader; the native methods of this class can only run after it
	 * has loaded.
	 */
	private static String B1FAX_DLL = "B1FaxNative";
	/**
	 * Static, so every instance shares it, and each construction overwrites it with the current
	 * setting.
	 */
	private static String faxServer = null;
	ArrayList<String> jobIDList = null;
	
	private String debugStr = "";
	public MSFaxMsg() {
		super();
		this.init();		
	}
	
	@Override
	public MSFaxMsg clone() {
		return new MSFaxMsg();
	}
	
	/**
	 * Send the fax message through the native library.
	 * @return int Negative if failure happen.
	 */
	@Override
	public int send() {
		if (faxServer.isEmpty()) {
			logger.error("Fax server address is empty!");
			return -1;
		}
		return this.sendFax();
	}

	@Override
	public int getConfFieldNum() {
		return VarUtil.FAX_FIELD_NUM;
	}
	
	/**
	 * Creates the list lazily, so adding works even when the list is still null.
	 */
	private void addJobID(String jobID) {		
		if (this.jobIDList == null) {
			this.jobIDList = new ArrayList<String>();
		}
		this.jobIDList.add(jobID);
	}
	
	/**
	 * Empties the list in place rather than replacing it, and does nothing while it is null.
	 */
	private void clearJobIDList() {
		if (this.jobIDList != null) {
			this.jobIDList.clear();
		}
	}
	
	private native int sendFax();
	
	/*
	 * 從 XmlConfig 把要用到的資料讀到內存裡面
	 */
	private String getFaxServer() {
		// Rereads the setting on each call and stores it in the shared static field.
		faxServer = configMgr.getSettings(FaxSettings.class).getFaxServer();		
		return faxServer;
	}
	
	private void init() {
		if (this.jobIDList == null) {
			this.jobIDList = new ArrayList<String>();
		}
		this.getFaxServer();
		this.loadLibrary();
	}
	
	private void loadLibrary() {
		LibraryLoader libLoader = new LibraryLoader();
		libLoader.loadLibrary(B1FAX_DLL);
	}
	
	/**
	 * 用在呼叫 B1FaxNative 發生錯誤時的狀況, 輸出錯誤訊息至 log 中
	 * @param content
	 */
	private void loggerByB1Native(String content) {
		this.logger.error("Failed in B1FaxNative:" + content);
	}
	
	/**
	 * 用 index 指定 entity 裡 Map<Integer,RecipientInfo> recipents 的 index,
	 * 建立 validator 並開始檢查傳真狀態
	 */
	private void setOneFaxNotify(int i) {
		MSFaxValidator msFaxNotify = new MSFaxValidator();
		//以下是從 its super 要傳過去的，可以直接讀取
		msFaxNotify.setSrcDbName(this.getDbName());
		msFaxNotify.setALR1MsgCode(this.getAlrMsgCode());
		msFaxNotify.setSenderMail(this.getFromAddress());
		msFaxNotify.setSendSig(this.getUserSig());
		msFaxNotify.setSubject(this.getSubject());
		
		//以下透過 validator 裡的 public method set/ get 傳遞
		msFaxNotify.setJobIDArray(this.jobIDList);
		Map<Integer, RecipientInfo> recipients = this.getRecipients();
		if (i >= 0 && i < recipients.size()) {
			msFaxNotify.setALR1MsgLine(recipients.get(i).getAlrLineId());
			msFaxNotify.setAOB1ObjCode(recipients.get(i).getAobObjectCode());
			msFaxNotify.setAOB1ObjType(recipients.get(i).getAobObjectType());
			msFaxNotify.setNameTo(recipients.get(i).getNameTo());
		} else {
			this.logger.error("setOneFaxNotify: invalid index " + Integer.toString(i));
		}
		msFaxNotify.startChecking(60L);
	}
	
	private void displayInfo() { //for debug
		System.out.println(this.getAlrMsgCode());
		System.out.println(this.getBody());
		System.out.println(this.getConfFieldNum());
		System.out.println(this.getData());
		System.out.println(this.getDataParams());
		System.out.println(this.getDbName());
		// Calling getFaxServer here also refreshes the shared static server address from the
		// settings.
		System.out.println(this.getFaxServer());
		System.out.println(this.getFromAddress());
		System.out.println(this.getFromName());
		System.out.println(this.getSubject());
	}
	
	//直接看到結果的 debug
	public void setDebugStr(String str) {
		// Appends rather than replaces, with a trailing space: setDebugStr("a") followed by
		// setDebugStr(3) gives "a 3 ".
		this.debugStr += str + " ";
	}
	
	public void setDebugStr(int i) {
		this.debugStr += i + " ";
	}
	

}
