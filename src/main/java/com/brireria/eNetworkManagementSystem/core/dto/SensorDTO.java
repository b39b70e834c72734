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

	private Long sensorId;
	private String name;
	private SensorTypeDTO sensorType;
	private DeviceDTO sensorDevice;
	private ManagedObjectDTO parentMo;
	private Integer probingInterval;
	private Integer probingTimeout;
	private int active;
	private CredentialLessDiscoveredStatus credentialLessDiscoveryStatus;
	private int highAlarmSeverity;
	private int lowAlarmSeverity;
	private int timeoutAlarmSeverity;
	private int unexpectedValueAlarmSeverity;
	private String serviceStateOkDescription;
	private Map<Long, Integer> conditions;
	private PrimaryStatusEnum conditionalStatus;
	private Collection<SensorSpecificDataDTO> sensorSpecificData;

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

	public Integer getProbingTimeout() {
		return probingTimeout;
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

	public int getLowAlarmSeverity() {
		return lowAlarmSeverity;
	}

	public int getTimeoutAlarmSeverity() {
		return timeoutAlarmSeverity;
	}

	public int getUnexpectedValueAlarmSeverity() {
		return unexpectedValueAlarmSeverity;
	}

	public String getServiceStateOkDescription() {
		return serviceStateOkDescription;
	}

	public Map<Long, Integer> getConditions() {
		return conditions;
	}

	public PrimaryStatusEnum getConditionalStatus() {
		return conditionalStatus;
	}

	public Collection<SensorSpecificDataDTO> getSensorSpecificData() {
		return sensorSpecificData;
	}

	public void setSensorSpecificData(Collection<SensorSpecificDataDTO> sensorSpecificData) {
		this.sensorSpecificData = sensorSpecificData;
	}
}
