package com.brireria.eNmsWorkers.core.configuration;

/**
 * Provides common data set from configuration to be used by modules.
 * 
 */
public interface ConfigurationProvider {
	public String[] getFacilityArray();
	/**
	 * facilityNumber is used as an index into getFacilityArray.
	 */
	public String getFacilty(Integer facilityNumber);

}
