/*
 * Holds the numbers that tag events by the listener they came from, and builds the RMI registry
 * name for each worker service. The exporting worker and the looking-up NMS build that name the
 * same way.
 */
package com.brireria.eNetworkManagementSystem.utils;

/**
 * Values shared by the workers and the NMS.
 */
public class Constants {

	/** Listener type of events made from SNMP traps. */
	public static final Integer SNMP_LISTENER = 1;
	/** Listener type of events made from syslog messages. */
	public static final Integer SYSLOG_LISTENER = 2;
	/** Listener type of events the NMS and its workers make themselves. */
	public static final Integer INTERNAL_LISTENER = 3;

	/**
	 * The name a worker service is exported under in the RMI registry, e.g. "Killable_3" for the
	 * Killable service of worker 3.
	 */
	public static String getRmiServiceName(Class<?> serviceInterface, String workerId) {
		// getSimpleName drops the package, so two interfaces with the same simple name would get
		// the same name for one worker.
		return serviceInterface.getSimpleName() + "_" + workerId;
	}
}
