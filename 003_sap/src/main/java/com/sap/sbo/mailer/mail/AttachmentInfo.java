/*
 * Pairs an attachment's file name with the path of its file; both stay null until set.
 */
package com.sap.sbo.mailer.mail;

public class AttachmentInfo {

	private String fileName;
	private String filePath;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
