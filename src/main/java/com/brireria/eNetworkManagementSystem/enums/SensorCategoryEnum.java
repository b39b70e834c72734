package com.brireria.eNetworkManagementSystem.enums;

/**
 * The categories a plug-in sorts its sensors into.
 */
public enum SensorCategoryEnum {
	BASIC_SENSORS, SNMP_SENSORS, ADVANCED_SENSORS, NETWORK_SERVICES_SENSORS, RESOURCE_SENSORS, MODULE_SPECIFIC_SENSORS;

	/**
	 * The token under which plug-ins register and the NMS stores the value.
	 */
	public String getToken() {
		return name();
	}
}
