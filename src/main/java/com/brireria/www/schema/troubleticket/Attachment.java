/*
 * JAXB type for a stored attachment: its id, file name and bytes, with only setters, since JAXB
 * fills and reads the fields directly.
 */
package com.brireria.www.schema.troubleticket;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A file attached to a ticket.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Attachment")
public class Attachment {

	private long attachmentId;
	private String fileName;
	/**
	 * JAXB maps byte[] to xs:base64Binary, so the content travels Base64-encoded in the XML.
	 */
	private byte[] content;

	public void setAttachmentId(long attachmentId) {
		this.attachmentId = attachmentId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}
}
