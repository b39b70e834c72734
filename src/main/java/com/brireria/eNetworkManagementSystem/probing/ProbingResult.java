/*
 * Holds one immutable probe outcome and converts it to and from a one-line CSV record. The field
 * constructor serves live results. The string constructor parses a line that toString wrote, so
 * the two must keep the same field order and separator. Subclasses only decide whether the id
 * names a sensor or a counter.
 */
package com.brireria.eNetworkManagementSystem.probing;

import com.brireria.eNetworkManagementSystem.enums.DataCollectionStatus;

import java.text.ParseException;
import java.util.Date;

/**
 * The result of one probe of a sensor or counter: the monitor probed, when, how it went and the
 * value. Its text form is the CSV line the collectors write when the worker database cannot take
 * it, and read back later: <code>monitorId,timestamp in ms,status,value</code> and a line end.
 */
public abstract class ProbingResult {

	private static final String SEPARATOR = ",";

	private final Long monitorId;
	private final Date probingTimestamp;
	private final DataCollectionStatus collectionStatus;
	private final Double value;

	protected ProbingResult(Long monitorId, Date probingTimestamp, DataCollectionStatus collectionStatus, double value) {
		this.monitorId = monitorId;
		this.probingTimestamp = probingTimestamp;
		this.collectionStatus = collectionStatus;
		this.value = value;
	}

	/**
	 * Reads a result back from its CSV line.
	 */
	protected ProbingResult(String csvLine) throws ParseException {
		// Trimming removes the newline that toString appends, so a line read back as written still
		// parses.
		String[] fields = csvLine.trim().split(SEPARATOR);
		if (fields.length != 4) {
			throw new ParseException("Not a probing result: " + csvLine, 0);
		}
		// A bad number's NumberFormatException and the IllegalArgumentException of an unknown
		// status name both land in the catch and become a ParseException.
		try {
			monitorId = Long.valueOf(fields[0]);
			probingTimestamp = new Date(Long.parseLong(fields[1]));
			collectionStatus = DataCollectionStatus.valueOf(fields[2]);
			value = Double.valueOf(fields[3]);
		} catch (IllegalArgumentException e) {
			throw new ParseException("Not a probing result: " + csvLine + " (" + e.getMessage() + ")", 0);
		}
	}

	public Long getMonitorId() {
		return monitorId;
	}

	public Date getProbingTimestamp() {
		return probingTimestamp;
	}

	public DataCollectionStatus getCollectionStatus() {
		return collectionStatus;
	}

	public Double getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Writes the timestamp as epoch milliseconds and the status as its enum name, the forms
		// the parsing constructor reads; for example 7,1000,COLLECTION_OK,2.5.
		return monitorId + SEPARATOR + probingTimestamp.getTime() + SEPARATOR + collectionStatus.name() + SEPARATOR
				+ value + "\n";
	}
}
