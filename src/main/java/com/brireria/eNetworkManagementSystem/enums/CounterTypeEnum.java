/*
 * Tokens are the constant names, so renaming a constant changes the registered and stored value.
 */
package com.brireria.eNetworkManagementSystem.enums;

/**
 * The kinds of counter probing that plug-ins register.
 */
public enum CounterTypeEnum {
	SNMP, JRUBY_SCRIPT, WMI;

	/**
	 * The token under which plug-ins register and the NMS stores the value.
	 */
	public String getToken() {
		return name();
	}
}
