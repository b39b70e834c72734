/*
 * Keeps the SWbemObject and SWbemServices dispatches that WmiService.getAll passes to wrapper
 * types through this (object, services) constructor; subclasses reach them through the protected
 * fields.
 */
package com.brireria.eNetworkManagementSystem.core.utils.wmi.cimv2;

import org.jinterop.dcom.impls.automation.IJIDispatch;

/**
 * A WMI object derived from CIM_LogicalElement (through CIM_ManagedSystemElement): wraps the
 * object's SWbemObject dispatch and the SWbemServices dispatch it came from.
 */
public class CimLogicalElement {

	protected final IJIDispatch dispatch;
	protected final IJIDispatch serviceDispatch;

	public CimLogicalElement(IJIDispatch dispatch, IJIDispatch serviceDispatch) {
		this.dispatch = dispatch;
		this.serviceDispatch = serviceDispatch;
	}
}
