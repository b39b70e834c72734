/*
 * An empty serializable type with a fixed serial version identifier and no fields to carry.
 */
package com.brireria.common.dto;

import java.io.Serializable;

/**
 * The ribbon layout of a user.
 */
public class RibbonDTO implements Serializable {

	private static final long serialVersionUID = 1L;
}
