/*
 * Static factories that turn a flat list of alarm settings into CounterTemplateDTO objects for
 * plug-ins. The SNMP variants wrap one OID expression in a fresh one-entry map under paramName and
 * use the SNMP counter-type token as the data input method. The multi-params variants take any
 * counter type and copy the caller's map. Every path ends in make, which logs and passes its
 * arguments to the DTO constructor in the same order. The positional arguments are easy to swap:
 * the multi-params forms take decimalPlaces before the thresholds, while the SNMP forms take it
 * after precision.
 */
package com.brireria.eNetworkManagementSystem.core.counter.common;

import com.brireria.eNetworkManagementSystem.core.dto.CounterTemplateDTO;
import com.brireria.eNetworkManagementSystem.enums.CounterTypeEnum;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Builds the counter templates plug-ins offer. Severities are -1 for no alarm; the thresholds are
 * ascending (low-low, low, high, high-high).
 */
public class CounterHelper {

	private static final Logger logger = Logger.getLogger(CounterHelper.class);

	/**
	 * An SNMP counter whose OID expression is stored under paramName.
	 */
	public static CounterTemplateDTO makeSNMPCounterTemplate(String name, int lowLowSeverity, int lowSeverity,
			int highSeverity, int highHighSeverity, float lowLowThreshold, float lowThreshold, float highThreshold,
			float highHighThreshold, int precision, int decimalPlaces, String samplingWindow, String unit,
			int probingInterval, String oid, String paramName, boolean averageBasedAlarmGeneration, boolean active) {
		// Gives no model filters, so the template is offered for every model, and always sets
		// performanceCounter to false.
		return makeSNMPCounterTemplate(name, null, null, lowLowSeverity, lowSeverity, highSeverity, highHighSeverity,
				lowLowThreshold, lowThreshold, highThreshold, highHighThreshold, precision, decimalPlaces,
				samplingWindow, unit, probingInterval, oid, paramName, false, averageBasedAlarmGeneration, active);
	}

	/**
	 * An SNMP counter offered only for the models matching includedModels and not excludedModels.
	 */
	public static CounterTemplateDTO makeSNMPCounterTemplate(String name, String includedModels,
			String excludedModels, int lowLowSeverity, int lowSeverity, int highSeverity, int highHighSeverity,
			float lowLowThreshold, float lowThreshold, float highThreshold, float highHighThreshold, int precision,
			int decimalPlaces, String samplingWindow, String unit, int probingInterval, String oid, String paramName,
			boolean performanceCounter, boolean averageBasedAlarmGeneration, boolean active) {
		// A new map for each template, so no two templates share parameters. It holds exactly one
		// entry, the OID expression under paramName, which for SnmpCounter is "oid".
		Map<String, String> params = new HashMap<String, String>();
		params.put(paramName, oid);
		// This token is the same one SnmpCounter.getDefinition reports as its type.
		return make(name, includedModels, excludedModels, lowLowSeverity, lowSeverity, highSeverity,
				highHighSeverity, lowLowThreshold, lowThreshold, highThreshold, highHighThreshold, precision,
				decimalPlaces, samplingWindow, unit, probingInterval, CounterTypeEnum.SNMP.getToken(), params,
				performanceCounter, averageBasedAlarmGeneration, active);
	}

	/**
	 * A counter read by the given counter type with a copy of params; no high alarms.
	 */
	public static CounterTemplateDTO makeCounterTemplateMultiParams(String name, int lowLowSeverity,
			int lowSeverity, int decimalPlaces, float lowLowThreshold, float lowThreshold, float highThreshold,
			float highHighThreshold, int precision, String samplingWindow, String unit, int probingInterval,
			String counterType, Map<String, String> params, boolean averageBasedAlarmGeneration, boolean active) {
		// Fills the high and high-high severities with -1, which means no alarm. The high
		// thresholds are still stored.
		return makeCounterTemplateMultiParams(name, lowLowSeverity, lowSeverity, -1, -1, decimalPlaces,
				lowLowThreshold, lowThreshold, highThreshold, highHighThreshold, precision, samplingWindow, unit,
				probingInterval, counterType, params, averageBasedAlarmGeneration, active);
	}

	/**
	 * A counter read by the given counter type with a copy of params.
	 */
	public static CounterTemplateDTO makeCounterTemplateMultiParams(String name, int lowLowSeverity,
			int lowSeverity, int highSeverity, int highHighSeverity, int decimalPlaces, float lowLowThreshold,
			float lowThreshold, float highThreshold, float highHighThreshold, int precision, String samplingWindow,
			String unit, int probingInterval, String counterType, Map<String, String> params,
			boolean averageBasedAlarmGeneration, boolean active) {
		// The copy keeps later changes to the caller's map out of the template, and a null map
		// stays null. There are no model filters and performanceCounter is always false.
		return make(name, null, null, lowLowSeverity, lowSeverity, highSeverity, highHighSeverity, lowLowThreshold,
				lowThreshold, highThreshold, highHighThreshold, precision, decimalPlaces, samplingWindow, unit,
				probingInterval, counterType, params == null ? null : new HashMap<String, String>(params), false,
				averageBasedAlarmGeneration, active);
	}

	private static CounterTemplateDTO make(String name, String includedModels, String excludedModels,
			int lowLowSeverity, int lowSeverity, int highSeverity, int highHighSeverity, float lowLowThreshold,
			float lowThreshold, float highThreshold, float highHighThreshold, int precision, int decimalPlaces,
			String samplingWindow, String unit, int probingInterval, String dataInputMethod,
			Map<String, String> params, boolean performanceCounter, boolean averageBasedAlarmGeneration,
			boolean active) {
		// The check avoids building the log text, including params.toString(), when debug logging
		// is off.
		if (logger.isDebugEnabled()) {
			logger.debug("Counter template " + name + " (" + dataInputMethod + "): " + params);
		}
		return new CounterTemplateDTO(name, includedModels, excludedModels, lowLowSeverity, lowSeverity,
				highSeverity, highHighSeverity, lowLowThreshold, lowThreshold, highThreshold, highHighThreshold,
				precision, decimalPlaces, samplingWindow, unit, probingInterval, dataInputMethod, params,
				performanceCounter, averageBasedAlarmGeneration, active);
	}
}
