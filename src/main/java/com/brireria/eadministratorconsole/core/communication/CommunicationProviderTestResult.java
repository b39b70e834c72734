/*
 * Serializable, unchanging pair of a result code and a translation key, returned from a provider's
 * test of a profile.
 */
package com.brireria.eadministratorconsole.core.communication;

import java.io.Serializable;

/**
 * Result of testing a communication profile: a code (0 success, 1 failure) and the translation
 * key of the message the console shows, or null.
 */
public class CommunicationProviderTestResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int code;
	private final String key;

	public CommunicationProviderTestResult(int code, String key) {
		this.code = code;
		this.key = key;
	}
}
