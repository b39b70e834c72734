/*
 * An immutable holder of one login string, kept in a public final field.
 */
package com.brireria.commons.communication.serviceDesk.service;

/**
 * The login of the console user a ticket is assigned to ("unassigned" for none).
 */
public class AcLogin {

	/**
	 * Set once in the constructor, with no null check.
	 */
	public final String assignedToUserLogin;

	public AcLogin(String assignedToUserLogin) {
		this.assignedToUserLogin = assignedToUserLogin;
	}
}
