/*
 * Records one software entry found on a device: the device, the sensor that reported it, and the
 * software's name, type and version. The ids are boxed, so null means not yet assigned.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;

/**
 * A software entry installed on a device.
 */
public class InstalledSoftwareEntryDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long entryId;
	private Long deviceId;
	private Long sensorId;
	private String softwareName;
	private String softwareType;
	private String version;

	public Long getEntryId() {
		return entryId;
	}

	public void setEntryId(Long entryId) {
		this.entryId = entryId;
	}

	public Long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}

	public Long getSensorId() {
		return sensorId;
	}

	public void setSensorId(Long sensorId) {
		this.sensorId = sensorId;
	}

	public String getSoftwareName() {
		return softwareName;
	}

	public void setSoftwareName(String softwareName) {
		this.softwareName = softwareName;
	}

	public String getSoftwareType() {
		return softwareType;
	}

	public void setSoftwareType(String softwareType) {
		this.softwareType = softwareType;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
