/*
 * Serializable notification that pairs the users it goes to with its content, both given at
 * construction and with no setters.
 */
package com.brireria.eadministratorconsole.core.notifications;

import java.io.Serializable;
import java.util.Set;

import com.brireria.common.dto.UserDTO;

/**
 * Notification handed to a communication service: its recipients and its content.
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	private Set<UserDTO> allRecipients;
	private MessageContent content;

	/**
	 * Both are stored by reference, so changes the caller later makes to the recipient set show
	 * through getAllRecipients.
	 */
	public Message(Set<UserDTO> allRecipients, MessageContent content) {
		this.allRecipients = allRecipients;
		this.content = content;
	}

	public Set<UserDTO> getAllRecipients() {
		return allRecipients;
	}

	public MessageContent getContent() {
		return content;
	}
}
