/*
 * Supplies one shared Refreshable that has nothing to refresh.
 */
package com.brireria.eNetworkManagementSystem.core.sensor;

import com.brireria.eNetworkManagementSystem.utils.Refreshable;

/**
 * The sensors whose thresholds follow a baseline, refreshed when the NMS asks the Sensor
 * Collector's Refreshable. No plug-in of this tree registers one, so there is nothing to refresh.
 */
public class BaselineSensor {

	/**
	 * An anonymous subclass with an empty body; every caller gets this same instance.
	 */
	private static final Refreshable refreshable = new Refreshable() {
	};

	public static Refreshable getRefreshable() {
		return refreshable;
	}
}
