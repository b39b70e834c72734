/*
 * Serializable bean of one sensor's configuration: its identity and type, the device and parent
 * managed object it belongs to, probing interval and timeout, alarm severities, thresholds,
 * sampling window and extra named data. Every field is stored and returned as given, with no
 * checks and no defaults beyond Java's own. Java serialization writes the referenced DTOs, map and
 * collection along with the sensor, so the objects placed in them must be Serializable too.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import com.brireria.eNetworkManagementSystem.enums.CredentialLessDiscoveredStatus;
import com.brireria.eNetworkManagementSystem.enums.PrimaryStatusEnum;
import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * A sensor probed by the Sensor Collector.
 */
public class SensorDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so it stays null until the sensor is given an id.
	 */
	private Long sensorId;
	private String name;
	private SensorTypeDTO sensorType;
	private DeviceDTO sensorDevice;
	private ManagedObjectDTO parentMo;
	/**
	 * Boxed, unlike the thresholds and window below, so null can mean not set; the int fields read
	 * 0 when never set.
	 */
	private Integer probingInterval;
	private Integer probingTimeout;
	/**
	 * An int flag rather than a boolean; nothing here limits which values it takes.
	 */
	private int active;
	private CredentialLessDiscoveredStatus credentialLessDiscoveryStatus;
	/**
	 * The four severities are plain ints, 0 when never set, and no range is enforced on them here.
	 */
	private int highAlarmSeverity;
	private int lowAlarmSeverity;
	private int timeoutAlarmSeverity;
	private int unexpectedValueAlarmSeverity;
	private String serviceStateOkDescription;
	/**
	 * Stored and returned by reference, so a caller that changes the returned map changes this
	 * sensor; the specific data collection behaves the same way.
	 */
	private Map<Long, Integer> conditions;
	private PrimaryStatusEnum conditionalStatus;
	private Collection<SensorSpecificDataDTO> sensorSpecificData;
	/**
	 * Nothing here keeps the low threshold below the high one, so a low of 500 with a high of 200
	 * is stored as given.
	 */
	private int lowThreshold;
	private int highThreshold;
	/**
	 * A window of 0 or below is accepted as is.
	 */
	private int samplingWindow;

	public Long getSensorId() {
		return sensorId;
	}

	public void setSensorId(Long sensorId) {
		this.sensorId = sensorId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SensorTypeDTO getSensorType() {
		return sensorType;
	}

	public void setSensorType(SensorTypeDTO sensorType) {
		this.sensorType = sensorType;
	}

	public DeviceDTO getSensorDevice() {
		return sensorDevice;
	}

	public void setSensorDevice(DeviceDTO sensorDevice) {
		this.sensorDevice = sensorDevice;
	}

	public ManagedObjectDTO getParentMo() {
		return parentMo;
	}

	public void setParentMo(ManagedObjectDTO parentMo) {
		this.parentMo = parentMo;
	}

	public Integer getProbingInterval() {
		return probingInterval;
	}

	public void setProbingInterval(Integer probingInterval) {
		this.probingInterval = probingInterval;
	}

	public Integer getProbingTimeout() {
		return probingTimeout;
	}

	public void setProbingTimeout(Integer probingTimeout) {
		this.probingTimeout = probingTimeout;
	}

	public int getActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public CredentialLessDiscoveredStatus getCredentialLessDiscoveryStatus() {
		return credentialLessDiscoveryStatus;
	}

	public void setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus credentialLessDiscoveryStatus) {
		this.credentialLessDiscoveryStatus = credentialLessDiscoveryStatus;
	}

	public int getHighAlarmSeverity() {
		return highAlarmSeverity;
	}

	public void setHighAlarmSeverity(int highAlarmSeverity) {
		this.highAlarmSeverity = highAlarmSeverity;
	}

	public int getLowAlarmSeverity() {
		return lowAlarmSeverity;
	}

	public void setLowAlarmSeverity(int lowAlarmSeverity) {
		this.lowAlarmSeverity = lowAlarmSeverity;
	}

	public int getTimeoutAlarmSeverity() {
		return timeoutAlarmSeverity;
	}

	public void setTimeoutAlarmSeverity(int timeoutAlarmSeverity) {
		this.timeoutAlarmSeverity = timeoutAlarmSeverity;
	}

	public int getUnexpectedValueAlarmSeverity() {
		return unexpectedValueAlarmSeverity;
	}

	public void setUnexpectedValueAlarmSeverity(int unexpectedValueAlarmSeverity) {
		this.unexpectedValueAlarmSeverity = unexpectedValueAlarmSeverity;
	}

	public String getServiceStateOkDescription() {
		return serviceStateOkDescription;
	}

	public Map<Long, Integer> getConditions() {
		return conditions;
	}

	public void setConditions(Map<Long, Integer> conditions) {
		this.conditions = conditions;
	}

	public PrimaryStatusEnum getConditionalStatus() {
		return conditionalStatus;
	}

	public void setConditionalStatus(PrimaryStatusEnum conditionalStatus) {
		this.conditionalStatus = conditionalStatus;
	}

	/**
	 * May return null, because no empty collection is ever created here.
	 */
	public Collection<SensorSpecificDataDTO> getSensorSpecificData() {
		return sensorSpecificData;
	}

	public void setSensorSpecificData(Collection<SensorSpecificDataDTO> sensorSpecificData) {
		this.sensorSpecificData = sensorSpecificData;
	}

	/**
	 * The response time in ms above which the sensor warns.
	 */
	public int getLowThreshold() {
		return lowThreshold;
	}

	public void setLowThreshold(int lowThreshold) {
		this.lowThreshold = lowThreshold;
	}

	/**
	 * The response time in ms above which the sensor is critical.
	 */
	public int getHighThreshold() {
		return highThreshold;
	}

	public void setHighThreshold(int highThreshold) {
		this.highThreshold = highThreshold;
	}

	/**
	 * How many of the last samples decide the sensor's status.
	 */
	public int getSamplingWindow() {
		return samplingWindow;
	}

	public void setSamplingWindow(int samplingWindow) {
		this.samplingWindow = samplingWindow;
	}
}
