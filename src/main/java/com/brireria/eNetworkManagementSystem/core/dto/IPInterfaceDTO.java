/*
 * Describes an IP interface with its index, monitoring and status fields, speeds, description, its
 * owning IP device and its addresses. The parent device holds this interface in its set while this
 * interface points back to it. Java serialization writes that cycle once and restores the shared
 * references. getIpAddress reduces the address set to a single address.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.util.Set;

/**
 * An IP interface of a device.
 */
public class IPInterfaceDTO extends InterfaceDTO {

	private static final long serialVersionUID = 1L;

	/**
	 * Primitive, so an interface that has not been given an index reports 0.
	 */
	private long index;
	/**
	 * Boxed like status and pointed, so null stands for not set, apart from false or 0.
	 */
	private Boolean monitoring;
	private int alarmSeverity;
	private String interfaceDesc;
	private String assetInfo;
	private String inSpeed;
	private String outSpeed;
	/**
	 * Back-reference to the device whose interfaces set should contain this object; nothing here
	 * keeps the two sides in step.
	 */
	private IPDeviceDTO parentDevice;
	private Integer status;
	private Boolean pointed;
	private Set<IPInterfaceAddressDTO> ipAddresses;

	public long getIndex() {
		return index;
	}

	public void setIndex(long index) {
		this.index = index;
	}

	public Boolean getMonitoring() {
		return monitoring;
	}

	public void setMonitoring(Boolean monitoring) {
		this.monitoring = monitoring;
	}

	public void setAlarmSeverity(int alarmSeverity) {
		this.alarmSeverity = alarmSeverity;
	}

	public String getInterfaceDesc() {
		return interfaceDesc;
	}

	public void setInterfaceDesc(String interfaceDesc) {
		this.interfaceDesc = interfaceDesc;
	}

	public String getAssetInfo() {
		return assetInfo;
	}

	public void setAssetInfo(String assetInfo) {
		this.assetInfo = assetInfo;
	}

	public void setInSpeed(String inSpeed) {
		this.inSpeed = inSpeed;
	}

	public void setOutSpeed(String outSpeed) {
		this.outSpeed = outSpeed;
	}

	public IPDeviceDTO getParentDevice() {
		return parentDevice;
	}

	public void setParentDevice(IPDeviceDTO parentDevice) {
		this.parentDevice = parentDevice;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Boolean getPointed() {
		return pointed;
	}

	public void setPointed(Boolean pointed) {
		this.pointed = pointed;
	}

	/**
	 * The first of the interface's addresses, or null without one.
	 */
	public String getIpAddress() {
		// Empty and null sets both give null. Otherwise the first address the set's iterator
		// yields is returned, which for a hash-based set is not a stable choice. For a set holding
		// one address, that address's string is returned.
		return ipAddresses == null || ipAddresses.isEmpty() ? null : ipAddresses.iterator().next().getIpAddress();
	}

	public Set<IPInterfaceAddressDTO> getIpAddresses() {
		return ipAddresses;
	}

	public void setIpAddresses(Set<IPInterfaceAddressDTO> ipAddresses) {
		this.ipAddresses = ipAddresses;
	}
}
