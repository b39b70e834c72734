/*
 * JAXB root element answering getAttachmentList with one Attachments entry per attachment, each
 * holding only an id. That id is what GetAttachmentRequest takes to fetch the full file.
 */
package com.brireria.www.schema.troubleticket;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response of the getAttachmentList operation: the ids of the ticket's attachments.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "getAttachmentListResponse")
public class GetAttachmentListResponse {

	private List<Attachments> attachments;

	/**
	 * Creates the list on first call, so callers and JAXB add entries to the live list and never
	 * see null.
	 */
	public List<Attachments> getAttachments() {
		if (attachments == null) {
			attachments = new ArrayList<Attachments>();
		}
		return attachments;
	}

	/**
	 * One attachment of the list.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Attachments {

		/**
		 * Primitive, so an entry without an id reads as 0.
		 */
		private long attachmentId;

		public long getAttachmentId() {
			return attachmentId;
		}

		public void setAttachmentId(long attachmentId) {
			this.attachmentId = attachmentId;
		}
	}
}
