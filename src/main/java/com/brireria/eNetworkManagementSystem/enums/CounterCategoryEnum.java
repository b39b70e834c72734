/*
 * Each token is the constant's name, so renaming a constant changes the value that is registered
 * and stored.
 */
package com.brireria.eNetworkManagementSystem.enums;

/**
 * The categories a plug-in sorts its counters into.
 */
public enum CounterCategoryEnum {
	BASIC_COUNTERS, APPLICATION_COUNTERS;

	/**
	 * The token under which plug-ins register and the NMS stores the value.
	 */
	public String getToken() {
		return name();
	}
}
