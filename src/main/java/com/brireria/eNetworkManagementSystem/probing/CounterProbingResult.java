/*
 * A counter's probing result; storage, CSV parsing and the text form all come from ProbingResult.
 */
package com.brireria.eNetworkManagementSystem.probing;

import com.brireria.eNetworkManagementSystem.enums.DataCollectionStatus;

import java.text.ParseException;
import java.util.Date;

/**
 * The result of one probe of a counter.
 */
public class CounterProbingResult extends ProbingResult {

	public CounterProbingResult(Long counterId, Date probingTimestamp, DataCollectionStatus collectionStatus, double value) {
		super(counterId, probingTimestamp, collectionStatus, value);
	}

	/**
	 * Throws ParseException unless the line holds four valid comma-separated fields.
	 */
	public CounterProbingResult(String csvLine) throws ParseException {
		super(csvLine);
	}
}
