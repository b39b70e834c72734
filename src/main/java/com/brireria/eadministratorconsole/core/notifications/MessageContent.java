/*
 * Serializable wrapper of a notification's plain text body; it is set only at construction and
 * read afterward.
 */
package com.brireria.eadministratorconsole.core.notifications;

import java.io.Serializable;

/**
 * Text of a notification message.
 */
public class MessageContent implements Serializable {

	private static final long serialVersionUID = 1L;

	private String plainText;

	public MessageContent(String plainText) {
		this.plainText = plainText;
	}

	public String getPlainText() {
		return plainText;
	}
}
