/*
 * Serializable licence description with no fields of its own, so only its type is sent.
 */
package com.brireria.licensing.client.dto;

import java.io.Serializable;

/**
 * A licence as the licence server describes it.
 */
public class LicenseHelperDTO implements Serializable {

	private static final long serialVersionUID = 1L;
}
