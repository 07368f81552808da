/*
 * JAXB root wrapper for a list of encoding names, where the annotated getter maps each list entry
 * to its own messageEncoding element.
 */
package com.sap.sbo.mailer.binding;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MessageEncodings {

	private List<String> messageEncoding;

	@XmlElement(name = "messageEncoding")
	public List<String> getMessageEncoding() {
		return messageEncoding;
	}

	public void setMessageEncoding(List<String> messageEncoding) {
		this.messageEncoding = messageEncoding;
	}

}
