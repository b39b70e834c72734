/*
 * Holds one counter template as a plug-in offers it: the models it applies to, four alarm
 * thresholds with their severities, display and sampling settings, how the value is read and with
 * which parameters. Every value arrives through the one constructor and is only read back through
 * getters. With no setters, a built template keeps its scalar and string values. The params map is
 * the only part that can change afterwards, because it is stored and returned as the same object.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * A counter template a plug-in offers for its devices.
 */
public class CounterTemplateDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Name of the template as the plug-in offers it.
	 */
	private String name;
	/** Model patterns ("*NX*", several separated by ';') the template is offered for and not for; null for any. */
	private String includedModels;
	private String excludedModels;
	/** The alarm severities of the four thresholds, -1 for none; lower numbers are more severe. */
	private int lowLowSeverity;
	private int lowSeverity;
	private int highSeverity;
	private int highHighSeverity;
	/** Ascending: below lowLow and low, above high and highHigh raise the alarm of that severity. */
	private float lowLowThreshold;
	private float lowThreshold;
	private float highThreshold;
	private float highHighThreshold;
	/**
	 * Passed in and returned unchanged; no code here checks its range or its relation to
	 * decimalPlaces.
	 */
	private int precision;
	private int decimalPlaces;
	/**
	 * Kept as the text it was given; nothing here parses it.
	 */
	private String samplingWindow;
	private String unit;
	/** In milliseconds. */
	private int probingInterval;
	/** The counter type the value is read with: CounterTypeEnum's token or a counter module's name. */
	private String dataInputMethod;
	/**
	 * Extra settings for the data input method, by name. The same map object is kept and handed
	 * out, so a change made through getParams shows in every holder of this template.
	 */
	private Map<String, String> params;
	/**
	 * Together with averageBasedAlarmGeneration and active, a plain switch that is fixed at
	 * construction and read back unchanged.
	 */
	private boolean performanceCounter;
	private boolean averageBasedAlarmGeneration;
	private boolean active;

	/**
	 * Copies each argument into its field in order, with no checks. Nulls, reversed thresholds and
	 * severities outside -1 and the levels in use are all accepted. With lowLow 10, low 20, high
	 * 80 and highHigh 90, a value of 85 lies above high but not above highHigh. That gives the
	 * high severity under the threshold rule described on the fields.
	 */
	public CounterTemplateDTO(String name, String includedModels, String excludedModels, int lowLowSeverity,
			int lowSeverity, int highSeverity, int highHighSeverity, float lowLowThreshold, float lowThreshold,
			float highThreshold, float highHighThreshold, int precision, int decimalPlaces, String samplingWindow,
			String unit, int probingInterval, String dataInputMethod, Map<String, String> params,
			boolean performanceCounter, boolean averageBasedAlarmGeneration, boolean active) {
		this.name = name;
		this.includedModels = includedModels;
		this.excludedModels = excludedModels;
		this.lowLowSeverity = lowLowSeverity;
		this.lowSeverity = lowSeverity;
		this.highSeverity = highSeverity;
		this.highHighSeverity = highHighSeverity;
		this.lowLowThreshold = lowLowThreshold;
		this.lowThreshold = lowThreshold;
		this.highThreshold = highThreshold;
		this.highHighThreshold = highHighThreshold;
		this.precision = precision;
		this.decimalPlaces = decimalPlaces;
		this.samplingWindow = samplingWindow;
		this.unit = unit;
		this.probingInterval = probingInterval;
		this.dataInputMethod = dataInputMethod;
		this.params = params;
		this.performanceCounter = performanceCounter;
		this.averageBasedAlarmGeneration = averageBasedAlarmGeneration;
		this.active = active;
	}

	public String getName() {
		return name;
	}

	public String getIncludedModels() {
		return includedModels;
	}

	public String getExcludedModels() {
		return excludedModels;
	}

	public int getLowLowSeverity() {
		return lowLowSeverity;
	}

	public int getLowSeverity() {
		return lowSeverity;
	}

	public int getHighSeverity() {
		return highSeverity;
	}

	public int getHighHighSeverity() {
		return highHighSeverity;
	}

	public float getLowLowThreshold() {
		return lowLowThreshold;
	}

	public float getLowThreshold() {
		return lowThreshold;
	}

	public float getHighThreshold() {
		return highThreshold;
	}

	public float getHighHighThreshold() {
		return highHighThreshold;
	}

	public int getPrecision() {
		return precision;
	}

	public int getDecimalPlaces() {
		return decimalPlaces;
	}

	public String getSamplingWindow() {
		return samplingWindow;
	}

	public String getUnit() {
		return unit;
	}

	public int getProbingInterval() {
		return probingInterval;
	}

	public String getDataInputMethod() {
		return dataInputMethod;
	}

	/**
	 * Returns the stored map itself, not a copy; may be null if the constructor was given null.
	 */
	public Map<String, String> getParams() {
		return params;
	}

	public boolean isPerformanceCounter() {
		return performanceCounter;
	}

	public boolean isAverageBasedAlarmGeneration() {
		return averageBasedAlarmGeneration;
	}

	public boolean isActive() {
		return active;
	}
}
