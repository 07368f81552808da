/*
 * A mutable holder for one recipient's name and address, plus the line id, object type and object
 * code it comes from, with plain getters and setters that check no value.
 */
package com.sap.sbo.mailer.mail;

/**
 * One recipient of a message and the ALR1 line and AOB1 object it comes from.
 */
public class RecipientInfo {

	private String nameTo;
	private String address;
	/**
	 * Being an int, the line id reads 0 until it is set.
	 */
	private int alrLineId;
	private String aobObjectType;
	private String aobObjectCode;

	public String getNameTo() {
		return nameTo;
	}

	public void setNameTo(String nameTo) {
		this.nameTo = nameTo;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getAlrLineId() {
		return alrLineId;
	}

	public void setAlrLineId(int alrLineId) {
		this.alrLineId = alrLineId;
	}

	public String getAobObjectType() {
		return aobObjectType;
	}

	public void setAobObjectType(String aobObjectType) {
		this.aobObjectType = aobObjectType;
	}

	public String getAobObjectCode() {
		return aobObjectCode;
	}

	public void setAobObjectCode(String aobObjectCode) {
		this.aobObjectCode = aobObjectCode;
	}
}
