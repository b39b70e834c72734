/*
 * An empty serializable type; it declares a fixed serial version identifier and nothing else.
 */
package com.brireria.common.dto;

import java.io.Serializable;

/**
 * A user as a session knows it.
 */
public class SimpleUserDTO implements Serializable {

	private static final long serialVersionUID = 1L;
}
