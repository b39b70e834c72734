/*
 * Plugin uses SNMP to pick a device's default SNMP credential.
 */
package com.brireria.eNetworkManagementSystem.enums;

/**
 * The kinds of device credentials.
 */
public enum CredentialType {
	NO_CREDENTIAL, SNMP, WMI
}
