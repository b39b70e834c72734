/*
 * Holds a probing object's status pair. It starts with primary 0 and secondary -1, and the setters
 * change both after construction.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;

/**
 * The status of a sensor or counter: its primary status (a PrimaryStatusEnum index) and its
 * secondary status (the DataCollectionStatus index of its last sample, -1 for none).
 */
public class ProbingObjectStatusDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long probingObjectId;
	private int primaryStatus;
	/**
	 * Starts at -1, the no-sample value.
	 */
	private int secondaryStatus = -1;

	/**
	 * Only the id is set here. A new instance reads primary 0 and secondary -1 until the setters
	 * run.
	 */
	public ProbingObjectStatusDTO(Long probingObjectId) {
		this.probingObjectId = probingObjectId;
	}

	public Long getProbingObjectId() {
		return probingObjectId;
	}

	public int getPrimaryStatus() {
		return primaryStatus;
	}

	public void setPrimaryStatus(int primaryStatus) {
		this.primaryStatus = primaryStatus;
	}

	public int getSecondaryStatus() {
		return secondaryStatus;
	}

	public void setSecondaryStatus(int secondaryStatus) {
		this.secondaryStatus = secondaryStatus;
	}

	@Override
	public String toString() {
		// For id 7 right after construction this gives "status of 7: 0/-1". A null id prints as
		// "null".
		return "status of " + probingObjectId + ": " + primaryStatus + "/" + secondaryStatus;
	}
}
