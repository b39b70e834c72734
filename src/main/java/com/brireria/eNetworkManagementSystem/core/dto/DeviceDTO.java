/*
 * Describes a device with its group, type, sensors and credentials. It also finds credential
 * values by type and key. getDeviceCredentialParamValue first picks the default credential of a
 * type through getDefaultCredentialByType. It then scans that credential's entries for the key, so
 * only the first credential of a type is ever searched.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import java.io.Serializable;
import java.util.Collection;

/**
 * A device known to the NMS.
 */
public class DeviceDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long deviceId;
	private String address;
	private String name;
	private String model;
	private GroupDTO group;
	private DeviceTypeDTO type;
	private Collection<SensorDTO> sensors;
	/**
	 * Has a setter only; it is read through the two lookup methods below. Its iteration order
	 * decides which credential counts as the default.
	 */
	private Collection<CredentialDTO> credentials;

	/**
	 * The first credential of the given type, or null.
	 */
	public CredentialDTO getDefaultCredentialByType(CredentialType credentialType) {
		// Without credentials the lookup returns null and does not throw.
		if (credentials != null) {
			for (CredentialDTO credential : credentials) {
				// Enum constants compare by identity. A null credentialType matches only a
				// credential whose type is also null.
				if (credential.getCredentialType() == credentialType) {
					return credential;
				}
			}
		}
		return null;
	}

	/**
	 * The value under the key in the default credential of the given type, or null.
	 */
	public String getDeviceCredentialParamValue(String key, CredentialType credentialType) {
		// Only the first credential of the type is searched. If two SNMP credentials exist and the
		// key is only in the second, the result is null.
		CredentialDTO credential = getDefaultCredentialByType(credentialType);
		if (credential != null && credential.getCredentialData() != null) {
			for (CredentialDataDTO data : credential.getCredentialData()) {
				// The key must not be null, because equals is called on it. Entries with a null
				// key never match, and the first matching entry wins.
				if (key.equals(data.getKey())) {
					return data.getValue();
				}
			}
		}
		return null;
	}

	public long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public GroupDTO getGroup() {
		return group;
	}

	public void setGroup(GroupDTO group) {
		this.group = group;
	}

	public DeviceTypeDTO getType() {
		return type;
	}

	public void setType(DeviceTypeDTO type) {
		this.type = type;
	}

	public Collection<SensorDTO> getSensors() {
		return sensors;
	}

	public void setSensors(Collection<SensorDTO> sensors) {
		this.sensors = sensors;
	}

	public void setCredentials(Collection<CredentialDTO> credentials) {
		this.credentials = credentials;
	}
}
