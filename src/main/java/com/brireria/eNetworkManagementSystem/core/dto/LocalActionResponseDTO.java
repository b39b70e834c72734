/*
 * Returns a local action's outcome with its success flag, message, result and device. Everything
 * but the result is fixed by the constructor.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;

/**
 * The answer of a plug-in's local action: whether it succeeded, its message and result, and the
 * device it concerns.
 */
public class LocalActionResponseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success;
	private Object message;
	private Object result;
	private DeviceDTO device;

	public LocalActionResponseDTO(boolean success, Object message, Object result, DeviceDTO device) {
		this.success = success;
		this.message = message;
		this.result = result;
		this.device = device;
	}

	public boolean isSuccess() {
		return success;
	}

	public Object getMessage() {
		return message;
	}

	public Object getResult() {
		return result;
	}

	/**
	 * The only setter, so the result can be replaced after the response is built.
	 */
	public void setResult(Object result) {
		this.result = result;
	}
}
