/*
 * A serializable type without fields, holding only a fixed serial version identifier.
 */
package com.brireria.common.dto;

import java.io.Serializable;

/**
 * An extension of a user's record.
 */
public class UserExtensionDTO implements Serializable {

	private static final long serialVersionUID = 1L;
}
