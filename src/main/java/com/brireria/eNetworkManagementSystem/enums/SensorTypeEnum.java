package com.brireria.eNetworkManagementSystem.enums;

/**
 * Sensor types the NMS itself knows.
 */
public enum SensorTypeEnum {
	IF_STATUS;

	/**
	 * The token under which plug-ins register and the NMS stores the value.
	 */
	public String getToken() {
		return name();
	}
}
