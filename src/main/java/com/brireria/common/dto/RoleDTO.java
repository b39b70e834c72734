/*
 * A serializable type with no fields; only its fixed serial version identifier is declared.
 */
package com.brireria.common.dto;

import java.io.Serializable;

/**
 * A role a user holds.
 */
public class RoleDTO implements Serializable {

	private static final long serialVersionUID = 1L;
}
