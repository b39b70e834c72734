package com.brireria.eNetworkManagementSystem.probing.utils;

import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectStatusDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;
import com.brireria.eNetworkManagementSystem.enums.DataCollectionStatus;
import com.brireria.eNetworkManagementSystem.enums.PrimaryStatusEnum;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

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
		default:
			return null;
		}
	}

	/**
	 * Sets the sensor's primary status, and its secondary status from the last sample's status.
	 */
	public static void updateSensorStatus(long value, DataCollectionStatus status, PrimaryStatusEnum primaryStatus,
			SensorDTO sensor, SensorData data) {
		if (primaryStatus != null) {
			data.getStatus().setPrimaryStatus(primaryStatus.getIndex());
		}
		data.getStatus().setSecondaryStatus(status != null ? status.getIndex() : -1);
	}

	/**
	 * The status a sensor starts with: the one its state holds. Nothing reads the last argument.
	 */
	public static PrimaryStatusEnum initializeStatus(SensorDTO sensor, SensorData data, Object unused) {
		return PrimaryStatusEnum.resolveValue(data.getStatus().getPrimaryStatus());
	}

	/**
	 * What the Sensor Collector keeps of a sensor between probes: its sampling window, thresholds,
	 * last sample, status and the last event it sent.
	 */
	public static class SensorData {

		private final ProbingObjectStatusDTO status;
		private final LinkedList<DataCollectionStatus> window = new LinkedList<DataCollectionStatus>();
		private final AdditionalInfoDTO additionalInfo = new AdditionalInfoDTO();
		private int windowSize;
		private long timeout;
		private int lowThreshold;
		private int highThreshold;
		private Date lastProbed;
		private int lastSampleValue;
		private Throwable throwable;
		private EventDTO parentEvent;

		public SensorData(SensorDTO sensor) {
			status = new ProbingObjectStatusDTO(sensor.getSensorId());
			additionalInfo.addInfo("sensorId", ".1.3.6.1.4.1.21340.1.2.1.3.0.1", String.valueOf(sensor.getSensorId()));
			resetIfNeeded(sensor);
		}

		/**
		 * Takes the sensor's settings; a changed window size empties the window.
		 */
		public synchronized void resetIfNeeded(SensorDTO sensor) {
			int size = Math.max(sensor.getSamplingWindow(), 1);
			if (size != windowSize) {
				windowSize = size;
				window.clear();
			}
			timeout = sensor.getProbingTimeout() != null ? sensor.getProbingTimeout() : Long.MAX_VALUE;
			lowThreshold = sensor.getLowThreshold();
			highThreshold = sensor.getHighThreshold();
		}

		synchronized void add(DataCollectionStatus sampleStatus) {
			window.addLast(sampleStatus);
			while (window.size() > windowSize) {
				window.removeFirst();
			}
		}

		/**
		 * The statuses of the last samples, oldest first.
		 */
		public synchronized DataCollectionStatus[] getSamplingWindow() {
			return window.toArray(new DataCollectionStatus[window.size()]);
		}

		/**
		 * The same, the least severe first.
		 */
		public DataCollectionStatus[] getSamplingWindowSorted() {
			DataCollectionStatus[] sorted = getSamplingWindow();
			Arrays.sort(sorted, SamplingWindowUtil.BY_SEVERITY);
			return sorted;
		}

		public synchronized DataCollectionStatus getSamplingWindowItem(int index) {
			return window.get(index);
		}

		public ProbingObjectStatusDTO getStatus() {
			return status;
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

		public Date getLastProbed() {
			return lastProbed;
		}

		public void setLastProbed(Date lastProbed) {
			this.lastProbed = lastProbed;
		}

		public int getLastSampleValue() {
			return lastSampleValue;
		}

		public void setLastSampleValue(int lastSampleValue) {
			this.lastSampleValue = lastSampleValue;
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
}
