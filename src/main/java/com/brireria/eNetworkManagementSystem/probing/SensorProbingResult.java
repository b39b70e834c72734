/*
 * A sensor's probing result; storage, CSV parsing and the text form all come from ProbingResult.
 */
package com.brireria.eNetworkManagementSystem.probing;

import com.brireria.eNetworkManagementSystem.enums.DataCollectionStatus;

import java.text.ParseException;
import java.util.Date;

/**
 * The result of one probe of a sensor.
 */
public class SensorProbingResult extends ProbingResult {

	public SensorProbingResult(Long sensorId, Date probingTimestamp, DataCollectionStatus collectionStatus, double value) {
		super(sensorId, probingTimestamp, collectionStatus, value);
	}

	/**
	 * Throws ParseException unless the line holds four valid comma-separated fields.
	 */
	public SensorProbingResult(String csvLine) throws ParseException {
		super(csvLine);
	}
}
