/*
 * Plain bean holding a counter's configuration, with fields matching what CounterHelper puts into
 * a template: name, severities, thresholds, probing interval, data input method, parameters and
 * flags. Primitive severities start at 0, not at -1 ("none"), so a new instance has every alarm
 * enabled at severity 0 until set. The boxed fields (active, probingInterval, probingTimeout,
 * averageBasedAlarmGeneration) may be null.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import com.brireria.eNetworkManagementSystem.enums.CredentialLessDiscoveredStatus;
import com.brireria.eNetworkManagementSystem.enums.PrimaryStatusEnum;
import java.io.Serializable;
import java.util.Map;

/**
 * A counter probed by the Counter Collector.
 */
public class CounterDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private DeviceDTO device;
	private ManagedObjectDTO parentMo;
	private boolean performanceCounter;
	private Boolean active;
	private Integer probingInterval;
	/**
	 * Boxed, so it may be unset; SnmpCounter passes a null timeout on, and SNMPClient then keeps
	 * its current one.
	 */
	private Integer probingTimeout;
	/**
	 * The counter-type token; CounterHelper sets the SNMP token for SNMP templates.
	 */
	private String dataInputMethod;
	private Map<Long, Integer> conditions;
	private PrimaryStatusEnum conditionalStatus;
	private Boolean averageBasedAlarmGeneration;
	/**
	 * CredentialLessDiscoveryUtils.isProbingAllowed accepts a status of this type; null allows
	 * probing.
	 */
	private CredentialLessDiscoveredStatus credentialLessDiscoveryStatus;
	/**
	 * For an SNMP counter, this holds the OID expression under "oid", as SnmpCounter reads it.
	 */
	private Map<String, String> parameters;
	private int lowLowSeverity;
	private int lowSeverity;
	private int highSeverity;
	private int highHighSeverity;
	private float lowLowThreshold;
	private float lowThreshold;
	private float highThreshold;
	private float highHighThreshold;
	private int timeoutSeverity;
	private int samplingWindow;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DeviceDTO getDevice() {
		return device;
	}

	public void setDevice(DeviceDTO device) {
		this.device = device;
	}

	public ManagedObjectDTO getParentMo() {
		return parentMo;
	}

	public void setParentMo(ManagedObjectDTO parentMo) {
		this.parentMo = parentMo;
	}

	public boolean isPerformanceCounter() {
		return performanceCounter;
	}

	public void setPerformanceCounter(boolean performanceCounter) {
		this.performanceCounter = performanceCounter;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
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

	public String getDataInputMethod() {
		return dataInputMethod;
	}

	public void setDataInputMethod(String dataInputMethod) {
		this.dataInputMethod = dataInputMethod;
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

	public Boolean getAverageBasedAlarmGeneration() {
		return averageBasedAlarmGeneration;
	}

	public void setAverageBasedAlarmGeneration(Boolean averageBasedAlarmGeneration) {
		this.averageBasedAlarmGeneration = averageBasedAlarmGeneration;
	}

	public CredentialLessDiscoveredStatus getCredentialLessDiscoveryStatus() {
		return credentialLessDiscoveryStatus;
	}

	public void setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus credentialLessDiscoveryStatus) {
		this.credentialLessDiscoveryStatus = credentialLessDiscoveryStatus;
	}

	/**
	 * The counter's own parameters by name, as its module reads them.
	 */
	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	/**
	 * Severity of the event for a value below the low-low threshold; -1 for none.
	 */
	public int getLowLowSeverity() {
		return lowLowSeverity;
	}

	public void setLowLowSeverity(int lowLowSeverity) {
		this.lowLowSeverity = lowLowSeverity;
	}

	/**
	 * As with the other severities, -1 means no event.
	 */
	public int getLowSeverity() {
		return lowSeverity;
	}

	public void setLowSeverity(int lowSeverity) {
		this.lowSeverity = lowSeverity;
	}

	public int getHighSeverity() {
		return highSeverity;
	}

	public void setHighSeverity(int highSeverity) {
		this.highSeverity = highSeverity;
	}

	/**
	 * Severity of the event for a value above the high-high threshold; -1 for none.
	 */
	public int getHighHighSeverity() {
		return highHighSeverity;
	}

	public void setHighHighSeverity(int highHighSeverity) {
		this.highHighSeverity = highHighSeverity;
	}

	/**
	 * The thresholds are meant to ascend from low-low to high-high; nothing here checks that
	 * order.
	 */
	public float getLowLowThreshold() {
		return lowLowThreshold;
	}

	public void setLowLowThreshold(float lowLowThreshold) {
		this.lowLowThreshold = lowLowThreshold;
	}

	public float getLowThreshold() {
		return lowThreshold;
	}

	public void setLowThreshold(float lowThreshold) {
		this.lowThreshold = lowThreshold;
	}

	public float getHighThreshold() {
		return highThreshold;
	}

	public void setHighThreshold(float highThreshold) {
		this.highThreshold = highThreshold;
	}

	public float getHighHighThreshold() {
		return highHighThreshold;
	}

	public void setHighHighThreshold(float highHighThreshold) {
		this.highHighThreshold = highHighThreshold;
	}

	/**
	 * Severity of the event for a probe that gets no value; -1 for none.
	 */
	public int getTimeoutSeverity() {
		return timeoutSeverity;
	}

	public void setTimeoutSeverity(int timeoutSeverity) {
		this.timeoutSeverity = timeoutSeverity;
	}

	/**
	 * How many of the last samples decide the counter's status.
	 */
	public int getSamplingWindow() {
		return samplingWindow;
	}

	public void setSamplingWindow(int samplingWindow) {
		this.samplingWindow = samplingWindow;
	}
}
