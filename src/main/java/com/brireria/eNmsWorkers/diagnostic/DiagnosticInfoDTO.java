/*
 * Serializable list of named diagnostic values that a worker fills through addInfo and returns
 * whole over RMI.
 */
package com.brireria.eNmsWorkers.diagnostic;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named diagnostic values a worker reports over RMI.
 */
public class DiagnosticInfoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * LinkedHashMap keeps the order of addInfo calls, and a repeated name replaces the value but
	 * keeps its first place.
	 */
	private final Map<String, String> info = new LinkedHashMap<String, String>();

	public void addInfo(String name, String value) {
		info.put(name, value);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, String> getInfo() {
		return info;
	}
}
