/*
 * Computes a sampling window's verdict. The status-based verdict is the first entry of the window
 * sorted by BY_SEVERITY, which getSamplingWindowSorted in ProbingData supplies. A counter that
 * alarms on its average instead has the mean of its window's values checked against its thresholds
 * by thresholdStatus in CounterProbingTool.
 */
package com.brireria.eNetworkManagementSystem.probing.utils;

import com.brireria.eNetworkManagementSystem.core.dto.CounterDTO;
import com.brireria.eNetworkManagementSystem.enums.DataCollectionStatus;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The verdict of a sampling window: the least severe status among its samples, so a fault holds
 * once the whole window shows it, and one good sample ends it.
 */
public class SamplingWindowUtil {

	/**
	 * The list order is the severity rank; a status not in the list ranks -1 and sorts before OK.
	 */
	private static final List<DataCollectionStatus> SEVERITY = Arrays.asList(DataCollectionStatus.COLLECTION_OK,
			DataCollectionStatus.COLLECTION_WARN_THRESHOLD_EXCEEDED,
			DataCollectionStatus.COLLECTION_CRIT_THRESHOLD_EXCEEDED, DataCollectionStatus.COLLECTION_UNEXPECTED_VALUE,
			DataCollectionStatus.COLLECTION_TIMEOUT, DataCollectionStatus.COLLECTION_FAILED,
			DataCollectionStatus.COLLECTION_PROBING_ERROR, DataCollectionStatus.COLLECTION_COND_DISABLED);

	/**
	 * Orders statuses from the least severe to the most.
	 */
	static final Comparator<DataCollectionStatus> BY_SEVERITY = new Comparator<DataCollectionStatus>() {
		public int compare(DataCollectionStatus first, DataCollectionStatus second) {
			return SEVERITY.indexOf(first) - SEVERITY.indexOf(second);
		}
	};

	/**
	 * The window's verdict from its samples sorted by severity; the current status while the
	 * window is empty.
	 */
	public static DataCollectionStatus examineSamplingWindow(DataCollectionStatus current,
			DataCollectionStatus[] window, DataCollectionStatus[] sortedWindow, Long probingObjectId) {
		// Relies on the caller passing the window already sorted. OK, TIMEOUT, TIMEOUT gives OK,
		// while three TIMEOUTs give TIMEOUT.
		return sortedWindow.length > 0 ? sortedWindow[0] : current;
	}

	/**
	 * The verdict of a counter that alarms on its average: the average of the window's values
	 * against the counter's thresholds; the statuses' verdict while the window holds no value.
	 */
	public static DataCollectionStatus examineSamplingWindowValues(CounterDTO counter, DataCollectionStatus[] window,
			Float[] values, Long probingObjectId) {
		double sum = 0;
		int count = 0;
		// Null values are samples without a value and are skipped, so 10, null, 20 averages to 15.
		for (Float value : values) {
			if (value != null) {
				sum += value;
				count++;
			}
		}
		if (count == 0) {
			// Without values, the verdict falls back to the statuses, sorting a copy of them; an
			// empty window then yields null.
			DataCollectionStatus[] sorted = window.clone();
			Arrays.sort(sorted, BY_SEVERITY);
			return examineSamplingWindow(null, window, sorted, probingObjectId);
		}
		return CounterProbingTool.thresholdStatus(sum / count, counter);
	}
}
