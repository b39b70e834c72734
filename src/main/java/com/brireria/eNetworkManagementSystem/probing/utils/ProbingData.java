/*
 * Base of the state kept for each sensor and counter. The window is a bounded first-in, first-out
 * list of sample statuses; subclasses set its size through resize and fill it in their own add
 * methods. status holds the primary and secondary indexes that the tools update, and parentEvent
 * is the last event sent, which is used to suppress repeats. Window access is synchronized on the
 * instance; the other fields are not.
 */
package com.brireria.eNetworkManagementSystem.probing.utils;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectStatusDTO;
import com.brireria.eNetworkManagementSystem.enums.DataCollectionStatus;
import com.brireria.eNetworkManagementSystem.enums.PrimaryStatusEnum;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

/**
 * What a collector keeps of a sensor or counter between probes: the statuses of its last samples
 * (its sampling window), its status, its last probe and failure, and the last event it sent.
 */
public abstract class ProbingData {

	private final ProbingObjectStatusDTO status;
	/**
	 * Protected so subclasses can append to it and trim it; they must do so while holding the
	 * instance lock, as the readers here do.
	 */
	protected final LinkedList<DataCollectionStatus> window = new LinkedList<DataCollectionStatus>();
	/**
	 * At least 1 once resize has run, and 0 before that.
	 */
	protected int windowSize;
	private Date lastProbed;
	private Throwable throwable;
	private EventDTO parentEvent;

	protected ProbingData(Long probingObjectId) {
		status = new ProbingObjectStatusDTO(probingObjectId);
	}

	/**
	 * A changed window size empties the window.
	 */
	protected boolean resize(int size) {
		// Sizes below 1 become 1, so a setting of 0 or less keeps one sample; going from 1 to 0 is
		// no change.
		size = Math.max(size, 1);
		if (size == windowSize) {
			return false;
		}
		windowSize = size;
		// Clearing means later verdicts use only samples taken under the new size.
		window.clear();
		return true;
	}

	/**
	 * Sets the primary status (kept when null), and the secondary status from the last sample's
	 * status.
	 */
	void update(PrimaryStatusEnum primaryStatus, DataCollectionStatus sampleStatus) {
		if (primaryStatus != null) {
			status.setPrimaryStatus(primaryStatus.getIndex());
		}
		// A null sample status stores -1.
		status.setSecondaryStatus(sampleStatus != null ? sampleStatus.getIndex() : -1);
	}

	/**
	 * The statuses of the last samples, oldest first.
	 */
	public synchronized DataCollectionStatus[] getSamplingWindow() {
		// Returns a copy, so callers may sort it or keep it without holding the lock.
		return window.toArray(new DataCollectionStatus[window.size()]);
	}

	/**
	 * The same, the least severe first.
	 */
	public DataCollectionStatus[] getSamplingWindowSorted() {
		// Sorts a fresh copy, so the window keeps its oldest-first order.
		DataCollectionStatus[] sorted = getSamplingWindow();
		Arrays.sort(sorted, SamplingWindowUtil.BY_SEVERITY);
		return sorted;
	}

	public synchronized DataCollectionStatus getSamplingWindowItem(int index) {
		// Throws IndexOutOfBoundsException for an index outside the window's current size.
		return window.get(index);
	}

	public ProbingObjectStatusDTO getStatus() {
		return status;
	}

	public Date getLastProbed() {
		return lastProbed;
	}

	public void setLastProbed(Date lastProbed) {
		this.lastProbed = lastProbed;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}

	public EventDTO getParentEvent() {
		return parentEvent;
	}

	public void setParentEvent(EventDTO parentEvent) {
		this.parentEvent = parentEvent;
	}
}
