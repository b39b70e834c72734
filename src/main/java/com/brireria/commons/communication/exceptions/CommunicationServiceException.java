/*
 * A checked exception whose message is the translation key itself, so the key also shows in logs
 * and stack traces.
 */
package com.brireria.commons.communication.exceptions;

/**
 * A communication module failed; the translation key names the message the console shows.
 */
public class CommunicationServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept apart from the message so callers need not parse it.
	 */
	private final String translationKey;

	public CommunicationServiceException(String translationKey) {
		super(translationKey);
		this.translationKey = translationKey;
	}

	public String getTranslationKey() {
		return translationKey;
	}
}
