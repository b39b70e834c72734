/*
 * Links a managed object to the NMS device record it stands for.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

/**
 * A managed object that stands for a device.
 */
public class ManagedDeviceDTO extends ManagedObjectDTO {

	private static final long serialVersionUID = 1L;

	private DeviceDTO nmsDevice;

	public DeviceDTO getNmsDevice() {
		return nmsDevice;
	}

	public void setNmsDevice(DeviceDTO nmsDevice) {
		this.nmsDevice = nmsDevice;
	}
}
