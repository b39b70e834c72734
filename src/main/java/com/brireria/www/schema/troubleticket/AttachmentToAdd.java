/*
 * JAXB type for a file to upload with a new ticket: a name and the raw bytes, with no id.
 */
package com.brireria.www.schema.troubleticket;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A file to attach to a new ticket.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttachmentToAdd")
public class AttachmentToAdd {

	private String fileName;
	/**
	 * The array is stored and returned by reference, not copied, and marshalled as base64Binary.
	 */
	private byte[] content;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}
}
