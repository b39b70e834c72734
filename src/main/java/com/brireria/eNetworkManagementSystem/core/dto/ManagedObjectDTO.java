/*
 * Base properties shared by managed devices, interfaces and applications. These are id,
 * description, managed flag, parent id, subtype, plug-in data and credential-less discovery
 * status. Subclasses add their own fields on top of these. No equals or hashCode is defined here,
 * so sets of these objects compare by identity.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import com.brireria.eNetworkManagementSystem.enums.CredentialLessDiscoveredStatus;
import java.io.Serializable;
import java.util.Set;

/**
 * A managed object of the NMS: a device, an interface or an application.
 */
public class ManagedObjectDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed; null before the object has an id.
	 */
	private Long id;
	private String description;
	/**
	 * Boxed, so null is distinct from an explicit false.
	 */
	private Boolean managed;
	/**
	 * Id of the enclosing managed object; null when none is set.
	 */
	private Long parentId;
	private String deviceSubtype;
	/**
	 * The object's plug-in defined values; may be null. Entries are held by identity, so two
	 * entries with the same code can both be present.
	 */
	private Set<ManagedObjectSpecificDataDTO> specificData;
	private CredentialLessDiscoveredStatus credentialLessDiscoveryStatus;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getManaged() {
		return managed;
	}

	public void setManaged(Boolean managed) {
		this.managed = managed;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getDeviceSubtype() {
		return deviceSubtype;
	}

	public void setDeviceSubtype(String deviceSubtype) {
		this.deviceSubtype = deviceSubtype;
	}

	public Set<ManagedObjectSpecificDataDTO> getSpecificData() {
		return specificData;
	}

	public void setSpecificData(Set<ManagedObjectSpecificDataDTO> specificData) {
		this.specificData = specificData;
	}

	/**
	 * Set while an object found without credentials waits for its configuration.
	 */
	public CredentialLessDiscoveredStatus getCredentialLessDiscoveryStatus() {
		return credentialLessDiscoveryStatus;
	}

	public void setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus credentialLessDiscoveryStatus) {
		this.credentialLessDiscoveryStatus = credentialLessDiscoveryStatus;
	}
}
