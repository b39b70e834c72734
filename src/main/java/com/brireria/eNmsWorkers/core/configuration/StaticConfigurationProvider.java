/*
 * Maps a numeric facility code to a fixed text label by indexing one static array of 24 entries,
 * which both methods read.
 */
package com.brireria.eNmsWorkers.core.configuration;

/**
 * Provides common data set from configuration to be used by
 * modules.
 * 
 */
public class StaticConfigurationProvider implements ConfigurationProvider {

	public static final String[] FACILITY_ARRAY = { "kern", "user", "mail", "system deamons",
			"security/authorization", "syslogd", "lpr", "news", "uucp", "clock", "security/authorization", "FTP",
			"NTP", "log audit", "log alert", "clock", "local0", "local1", "local2", "local3", "local4", "local5",
			"local6", "local7" };

	@Override
	public String[] getFacilityArray() {
		// Returns the shared array itself, so any change a caller makes to it is seen by every
		// later lookup.
		return FACILITY_ARRAY;
	}

	@Override
	public String getFacilty(Integer facilityNumber) {
		// The number is used directly as an index: 0 gives "kern" and 23 gives "local7"; values
		// outside 0..23 throw ArrayIndexOutOfBoundsException, and null throws NullPointerException
		// on unboxing.
		String facility = FACILITY_ARRAY[facilityNumber];
		return facility;
	}

}
