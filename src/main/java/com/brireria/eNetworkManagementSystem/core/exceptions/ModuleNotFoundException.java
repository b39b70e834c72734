/*
 * Checked exception whose message is built from the module name, which is also kept for callers to
 * read.
 */
package com.brireria.eNetworkManagementSystem.core.exceptions;

/**
 * No loaded plug-in serves a sensor or counter.
 */
public class ModuleNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String moduleName;

	public ModuleNotFoundException(String moduleName) {
		// A null name gives the message "Module not found: null".
		super("Module not found: " + moduleName);
		this.moduleName = moduleName;
	}

	public String getModuleName() {
		return moduleName;
	}
}
