/*
 * An empty serializable type with only a fixed serial version identifier; it carries no data.
 */
package com.brireria.common.dto;

import java.io.Serializable;

/**
 * The UI profile of a user.
 */
public class ProfileDTO implements Serializable {

	private static final long serialVersionUID = 1L;
}
