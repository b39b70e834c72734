/*
 * An empty serializable type whose only member is its fixed serial version identifier.
 */
package com.brireria.common.dto;

import java.io.Serializable;

/**
 * A group of users.
 */
public class UserGroupDTO implements Serializable {

	private static final long serialVersionUID = 1L;
}
