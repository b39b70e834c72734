/*
 * Turns counter probes into statuses and events. examineInternalStatus classifies a sample,
 * CounterData collects it in its window, SamplingWindowUtil gives the window's verdict, and
 * examinePrimaryStatus and the event methods act on that verdict. Events go through the static
 * buffer that setEventBuffer sets; until it is set, every event is logged and dropped. Each
 * counter's CounterData remembers the last event sent, which suppresses repeats and allows a
 * clearing event.
 */
package com.brireria.eNetworkManagementSystem.probing.utils;

import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.CounterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.sensor.EventProducer;
import com.brireria.eNetworkManagementSystem.core.utils.EventBufferWrapper;
import com.brireria.eNetworkManagementSystem.enums.DataCollectionStatus;
import com.brireria.eNetworkManagementSystem.enums.PrimaryStatusEnum;
import com.brireria.eNetworkManagementSystem.utils.Constants;

import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * The status rules of counters: a value against the counter's four thresholds, the primary status
 * of the sampling window's verdict, and the threshold, timeout and clearing events
 * (.1.3.6.1.4.1.21340.1.2.1.3.2.3.0.1 warning, .2 critical, .3 timeout, .4 clear) sent to the Event
 * Dispatcher once per change.
 */
public class CounterProbingTool {

	private static final Logger logger = Logger.getLogger(CounterProbingTool.class);
	private static final String EVENT_OID = ".1.3.6.1.4.1.21340.1.2.1.3.2.3.0.";
	/**
	 * Every clearing event uses this fixed severity rather than one taken from the counter.
	 */
	private static final int CLEARING_EVENT_SEVERITY = 5;

	/**
	 * Volatile so that a buffer set on one thread is seen by the probing threads; it stays null
	 * until setEventBuffer runs.
	 */
	private static volatile EventBufferWrapper eventBuffer;

	public static void setEventBuffer(EventBufferWrapper eventBufferWrapper) {
		eventBuffer = eventBufferWrapper;
	}

	/**
	 * The value's status against the thresholds; a failed probe keeps its status.
	 */
	public static DataCollectionStatus examineInternalStatus(DataCollectionStatus status, Double value, CounterDTO counter,
			CounterData data) {
		// Only a successful probe that has a value is checked against the thresholds. A failure
		// status such as a timeout, or OK with a null value, passes through unchanged.
		return status == DataCollectionStatus.COLLECTION_OK && value != null ? thresholdStatus(value, counter) : status;
	}

	/**
	 * Critical past a high-high or low-low threshold, warning past a high or low one; a threshold
	 * with severity -1 is off.
	 */
	static DataCollectionStatus thresholdStatus(double value, CounterDTO counter) {
		// The critical checks run first, so a value past both a high and a high-high threshold is
		// critical; with high 80 and high-high 90, a value of 95 is critical and 85 is a warning.
		// A value equal to a threshold does not pass it.
		if ((counter.getHighHighSeverity() > -1 && value > counter.getHighHighThreshold())
				|| (counter.getLowLowSeverity() > -1 && value < counter.getLowLowThreshold())) {
			return DataCollectionStatus.COLLECTION_CRIT_THRESHOLD_EXCEEDED;
		}
		if ((counter.getHighSeverity() > -1 && value > counter.getHighThreshold())
				|| (counter.getLowSeverity() > -1 && value < counter.getLowThreshold())) {
			return DataCollectionStatus.COLLECTION_WARN_THRESHOLD_EXCEEDED;
		}
		return DataCollectionStatus.COLLECTION_OK;
	}

	/**
	 * Appends the status and the value as one sample, which keeps the status window and the value
	 * window the same length.
	 */
	public static void addInternalStatusToSamplingWindow(DataCollectionStatus status, CounterData data, Float value) {
		data.add(status, value);
	}

	public static PrimaryStatusEnum examinePrimaryStatus(DataCollectionStatus verdict, CounterDTO counter) {
		// Counters use the same verdict-to-primary-status mapping as sensors.
		return SensorProbingTool.primaryStatus(verdict);
	}

	/**
	 * Sends the timeout event when the last probe got no value, or took longer than the counter's
	 * timeout.
	 */
	public static void generateTimeoutEvent(Float value, long responseTime, CounterDTO counter, CounterData data,
			String sourceIp) {
		DataCollectionStatus[] window = data.getSamplingWindow();
		// Counts as timed out when this probe gave no value and the newest sample is not OK, or
		// when the response time exceeds a set timeout. With a timeout of 1000, a response of 1500
		// qualifies even if it has a value. A null value with an empty window does not count.
		boolean timedOut = (value == null && window.length > 0 && window[window.length - 1] != DataCollectionStatus.COLLECTION_OK)
				|| (counter.getProbingTimeout() != null && responseTime > counter.getProbingTimeout());
		// A timeout severity of -1 turns the timeout event off.
		if (timedOut && counter.getTimeoutSeverity() > -1) {
			send(counter, data, 3, counter.getTimeoutSeverity(), value == null ? counter.getName() + " got no value."
					: String.format("%s took %d ms, longer than %d ms.", counter.getName(), responseTime,
							counter.getProbingTimeout()), sourceIp);
		}
	}

	/**
	 * Sends the threshold event of the sampling window's verdict, or the clearing event once it is
	 * OK again after an event.
	 */
	public static void generateThresholdEvent(long responseTime, CounterDTO counter, CounterData data,
			DataCollectionStatus verdict, String sourceIp) {
		// Reads the value from the counter's state, so setLastSampleValue has to run first for the
		// message and the low/high choice to describe this probe.
		Float value = data.getLastSampleValue();
		if (verdict == DataCollectionStatus.COLLECTION_CRIT_THRESHOLD_EXCEEDED) {
			// When the last value is null or not below low-low, the high-high severity and
			// threshold are reported.
			boolean low = value != null && counter.getLowLowSeverity() > -1 && value < counter.getLowLowThreshold();
			send(counter, data, 2, low ? counter.getLowLowSeverity() : counter.getHighHighSeverity(), String.format(
					"%s value %s passed the critical threshold %s.", counter.getName(), value,
					low ? counter.getLowLowThreshold() : counter.getHighHighThreshold()), sourceIp);
		} else if (verdict == DataCollectionStatus.COLLECTION_WARN_THRESHOLD_EXCEEDED) {
			// As above: unless the value is below an active low threshold, the high side is
			// reported.
			boolean low = value != null && counter.getLowSeverity() > -1 && value < counter.getLowThreshold();
			send(counter, data, 1, low ? counter.getLowSeverity() : counter.getHighSeverity(), String.format(
					"%s value %s passed the threshold %s.", counter.getName(), value,
					low ? counter.getLowThreshold() : counter.getHighThreshold()), sourceIp);
		} else if (verdict == DataCollectionStatus.COLLECTION_OK && data.getParentEvent() != null) {
			send(counter, data, 4, CLEARING_EVENT_SEVERITY, String.format("%s value %s returned to normal.",
					counter.getName(), value), sourceIp);
		}
	}

	/**
	 * Sends the event unless it repeats the last one sent (same OID and severity).
	 */
	private static void send(CounterDTO counter, CounterData data, int kind, int severity, String message,
			String sourceIp) {
		EventDTO last = data.getParentEvent();
		String oid = EVENT_OID + kind;
		// Only an exact repeat of OID and severity is skipped. Moving from warning to critical, or
		// a change of severity, sends a new event; two warnings at the same severity in a row send
		// one event.
		if (last != null && oid.equals(last.getOid()) && last.getSeverity() == severity) {
			return;
		}
		DeviceDTO device = counter.getDevice();
		// The device fields and the parent managed object id are null when the counter lacks them.
		EventDTO event = EventProducer.initializeEvent(new EventDTO(), sourceIp, device != null ? device.getName() : null,
				message, severity, new AdditionalInfoDTO(), device != null ? device.getDeviceId() : null,
				counter.getParentMo() != null ? counter.getParentMo().getId() : null, oid, Constants.INTERNAL_LISTENER,
				device != null ? device.getGroup() : null);
		// The event is remembered only if the buffer accepted it, so a dropped event is tried
		// again on the next probe.
		if (eventBuffer != null && eventBuffer.addToBuffer(event)) {
			data.setParentEvent(event);
		} else {
			logger.warn("EventDispatcher buffer not found. Created event will be dropped.");
		}
	}

	/**
	 * Sets the counter's primary status, and its secondary status from the last sample's status.
	 */
	public static void updateCounterStatus(Long responseTime, DataCollectionStatus status, Float value,
			PrimaryStatusEnum primaryStatus, CounterDTO counter, CounterData data) {
		// A null primary status leaves the stored one in place.
		data.update(primaryStatus, status);
	}

	/**
	 * The status a counter starts with: the one its state holds. Nothing reads the last argument.
	 */
	public static PrimaryStatusEnum initializeStatus(CounterDTO counter, CounterData data, Object unused) {
		// Turns the primary status index held in the state back into the enum.
		return PrimaryStatusEnum.resolveValue(data.getStatus().getPrimaryStatus());
	}

	/**
	 * What the Counter Collector keeps of a counter between probes: besides its window of statuses
	 * and status, the window's values and its last sample.
	 */
	public static class CounterData extends ProbingData {

		/**
		 * Matches the inherited status window index for index; a null entry is a sample that had
		 * no value.
		 */
		private final LinkedList<Float> values = new LinkedList<Float>();
		/**
		 * Kept outside the window; the caller sets it and generateThresholdEvent reads it.
		 */
		private Float lastSampleValue;

		public CounterData(CounterDTO counter) {
			super(counter.getId());
			// The first call always counts as a size change, because windowSize starts at 0 and
			// resize raises any size to at least 1.
			resetIfNeeded(counter);
		}

		/**
		 * Takes the counter's window size; a changed size empties the window.
		 */
		public synchronized void resetIfNeeded(CounterDTO counter) {
			// The values are cleared together with the statuses so the two lists stay aligned.
			if (resize(counter.getSamplingWindow())) {
				values.clear();
			}
		}

		synchronized void add(DataCollectionStatus sampleStatus, Float value) {
			window.addLast(sampleStatus);
			values.addLast(value);
			// Drops the oldest samples beyond the window size; a full window of size 3 loses one
			// sample on each add.
			while (window.size() > windowSize) {
				window.removeFirst();
				values.removeFirst();
			}
		}

		/**
		 * The values of the window's samples, null for a sample without one.
		 */
		public synchronized Float[] getSamplingWindowValues() {
			return values.toArray(new Float[values.size()]);
		}

		public Float getLastSampleValue() {
			return lastSampleValue;
		}

		public void setLastSampleValue(Float lastSampleValue) {
			this.lastSampleValue = lastSampleValue;
		}
	}
}
