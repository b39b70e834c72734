/*
 * Maps window verdicts to primary statuses for sensors, and CounterProbingTool reuses the same
 * mapping. addInternalStatusToSamplingWindow feeds the window, SamplingWindowUtil gives its
 * verdict, and examinePrimaryStatus and updateSensorStatus turn that verdict into the stored
 * status. SensorData extends the shared window state with the sensor's settings, which
 * resetIfNeeded refreshes, and with the additional info attached to the sensor's events.
 */
package com.brireria.eNetworkManagementSystem.probing.utils;

import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;
import com.brireria.eNetworkManagementSystem.enums.DataCollectionStatus;
import com.brireria.eNetworkManagementSystem.enums.PrimaryStatusEnum;


/**
 * The status rules of sensors: what a sampling window's verdict means for the primary status, and
 * the per-sensor state the Sensor Collector keeps between probes.
 */
public class SensorProbingTool {

	public static void addInternalStatusToSamplingWindow(DataCollectionStatus status, SensorData data) {
		data.add(status);
	}

	/**
	 * The primary status of a verdict; null (keep the current one) for no verdict or a
	 * conditionally disabled sensor.
	 */
	public static PrimaryStatusEnum examinePrimaryStatus(DataCollectionStatus verdict, SensorDTO sensor) {
		return primaryStatus(verdict);
	}

	/**
	 * Unexpected values rank with threshold breaches as CRITICAL, and every kind of probing
	 * failure is DOWN; a verdict of COLLECTION_TIMEOUT gives DOWN.
	 */
	static PrimaryStatusEnum primaryStatus(DataCollectionStatus verdict) {
		if (verdict == null) {
			return null;
		}
		switch (verdict) {
		case COLLECTION_OK:
			return PrimaryStatusEnum.OK;
		case COLLECTION_WARN_THRESHOLD_EXCEEDED:
			return PrimaryStatusEnum.WARNING;
		case COLLECTION_CRIT_THRESHOLD_EXCEEDED:
		case COLLECTION_UNEXPECTED_VALUE:
			return PrimaryStatusEnum.CRITICAL;
		case COLLECTION_TIMEOUT:
		case COLLECTION_FAILED:
		case COLLECTION_PROBING_ERROR:
			return PrimaryStatusEnum.DOWN;
		// COLLECTION_COND_DISABLED and any status not listed above end here, keeping the current
		// primary status.
		default:
			return null;
		}
	}

	/**
	 * Sets the sensor's primary status, and its secondary status from the last sample's status.
	 */
	public static void updateSensorStatus(long value, DataCollectionStatus status, PrimaryStatusEnum primaryStatus,
			SensorDTO sensor, SensorData data) {
		// A null primary status leaves the stored one in place.
		data.update(primaryStatus, status);
	}

	/**
	 * The status a sensor starts with: the one its state holds. Nothing reads the last argument.
	 */
	public static PrimaryStatusEnum initializeStatus(SensorDTO sensor, SensorData data, Object unused) {
		return PrimaryStatusEnum.resolveValue(data.getStatus().getPrimaryStatus());
	}

	/**
	 * What the Sensor Collector keeps of a sensor between probes: besides its window and status,
	 * its thresholds, timeout and last sample.
	 */
	public static class SensorData extends ProbingData {

		/**
		 * Filled once in the constructor and returned as-is by getAdditionalInfo.
		 */
		private final AdditionalInfoDTO additionalInfo = new AdditionalInfoDTO();
		private long timeout;
		private int lowThreshold;
		private int highThreshold;
		private int lastSampleValue;

		public SensorData(SensorDTO sensor) {
			super(sensor.getSensorId());
			// Adds the sensor id, as text, under this varbind OID.
			additionalInfo.addInfo("sensorId", ".1.3.6.1.4.1.21340.1.2.1.3.0.1", String.valueOf(sensor.getSensorId()));
			resetIfNeeded(sensor);
		}

		/**
		 * Takes the sensor's settings; a changed window size empties the window.
		 */
		public synchronized void resetIfNeeded(SensorDTO sensor) {
			// Nothing besides the window needs clearing on a size change, so the result of resize
			// is not checked.
			resize(sensor.getSamplingWindow());
			// A sensor without a probing timeout gets Long.MAX_VALUE, which no response time can
			// exceed.
			timeout = sensor.getProbingTimeout() != null ? sensor.getProbingTimeout() : Long.MAX_VALUE;
			lowThreshold = sensor.getLowThreshold();
			highThreshold = sensor.getHighThreshold();
		}

		synchronized void add(DataCollectionStatus sampleStatus) {
			window.addLast(sampleStatus);
			// Keeps only the newest windowSize statuses; with size 2, adding OK, TIMEOUT, OK
			// leaves TIMEOUT, OK.
			while (window.size() > windowSize) {
				window.removeFirst();
			}
		}

		public long getTimeout() {
			return timeout;
		}

		public int getLowThreshold() {
			return lowThreshold;
		}

		public int getHighThreshold() {
			return highThreshold;
		}

		/**
		 * The sensor's varbinds every event of it carries.
		 */
		public AdditionalInfoDTO getAdditionalInfo() {
			return additionalInfo;
		}

		public int getLastSampleValue() {
			return lastSampleValue;
		}

		public void setLastSampleValue(int lastSampleValue) {
			this.lastSampleValue = lastSampleValue;
		}
	}
}
