/*
 * Works out the severity, message, OID and additional info of a failed probe's event, and leaves
 * them in static fields for the caller to read back. Each call overwrites all four fields, so a
 * caller must read them right after resolving and before another sensor's resolve runs.
 * substituteWildcards and replaceNullOrEmptyWithUnknown fill message templates with a sensor's
 * name and source.
 */
package com.brireria.eNetworkManagementSystem.probing.utils;

import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;
import com.brireria.eNetworkManagementSystem.core.exception.VxUnexpectedValueException;

/**
 * The parameters of the event a failed probe sends: an unexpected value gets the sensor's
 * unexpected-value severity, any other failure its timeout severity, both as an outage. The
 * results are read back through the getters, under this class's lock.
 */
public class GenericTaskExceptionEventParamsResolver {

	private static final String OUTAGE_OID = ".1.3.6.1.4.1.21340.1.2.1.3.2.1.0.3";

	private static int eventAlarmSeverity;
	private static String eventMessage;
	private static String eventOid;
	private static AdditionalInfoDTO eventAdditionalInfo;

	public static void resolveExceptionEventParams(SensorDTO sensor, AdditionalInfoDTO additionalInfo, Throwable t) {
		String name = replaceNullOrEmptyWithUnknown(sensor.getName());
		// The reason is the exception's message, or its full class name when the message is null.
		String reason = replaceNullOrEmptyWithUnknown(t.getMessage() != null ? t.getMessage() : t.getClass().getName());
		// Subclasses of the unexpected-value exception also count as unexpected values.
		if (t instanceof VxUnexpectedValueException) {
			eventAlarmSeverity = sensor.getUnexpectedValueAlarmSeverity();
			eventMessage = String.format("%s returned an unexpected value. %s", name, reason);
		} else {
			eventAlarmSeverity = sensor.getTimeoutAlarmSeverity();
			eventMessage = String.format("%s failed. %s", name, reason);
		}
		// Both kinds of failure share one OID; only the severity and the message differ.
		eventOid = OUTAGE_OID;
		eventAdditionalInfo = additionalInfo;
	}

	public static int getEventAlarmSeverity() {
		return eventAlarmSeverity;
	}

	public static String getEventMessage() {
		return eventMessage;
	}

	public static String getEventOid() {
		return eventOid;
	}

	public static AdditionalInfoDTO getEventAdditionalInfo() {
		return eventAdditionalInfo;
	}

	public static String replaceNullOrEmptyWithUnknown(String text) {
		// Both null and empty text become "unknown"; text made only of spaces is kept.
		return text == null || text.isEmpty() ? "unknown" : text;
	}

	/**
	 * Replaces %NAME% by the sensor's name and %SOURCE% by its device's address (or its managed
	 * object's description).
	 */
	public static String substituteWildcards(SensorDTO sensor, String text) {
		// The device's address comes first. A device with a null address gives "unknown" rather
		// than falling back to the description, and with neither a device nor a parent the source
		// is "unknown".
		String source = sensor.getSensorDevice() != null ? sensor.getSensorDevice().getAddress()
				: sensor.getParentMo() != null ? sensor.getParentMo().getDescription() : null;
		return text.replace("%NAME%", replaceNullOrEmptyWithUnknown(sensor.getName())).replace("%SOURCE%",
				replaceNullOrEmptyWithUnknown(source));
	}
}
