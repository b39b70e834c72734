/*
 * Probe outcomes; getIndex gives the ordinal, which is the value stored.
 */
package com.brireria.eNetworkManagementSystem.enums;

/**
 * The outcome of one probe of a sensor or counter. Its index is stored in the worker database,
 * so the order of the values must not change.
 */
public enum DataCollectionStatus {
	COLLECTION_OK,
	COLLECTION_TIMEOUT,
	COLLECTION_FAILED,
	COLLECTION_UNEXPECTED_VALUE,
	COLLECTION_WARN_THRESHOLD_EXCEEDED,
	COLLECTION_CRIT_THRESHOLD_EXCEEDED,
	COLLECTION_PROBING_ERROR,
	COLLECTION_COND_DISABLED;

	public int getIndex() {
		return ordinal();
	}

	/**
	 * Whether the probe gave a value, within the thresholds or not.
	 */
	public static boolean isSampleAquired(DataCollectionStatus status) {
		// Only these three carry a sample. A timeout, a failure, an unexpected value, a probing
		// error or a disabled condition gives none, so any new value counts as no sample unless it
		// is added here.
		return status == COLLECTION_OK || status == COLLECTION_WARN_THRESHOLD_EXCEEDED
				|| status == COLLECTION_CRIT_THRESHOLD_EXCEEDED;
	}
}
