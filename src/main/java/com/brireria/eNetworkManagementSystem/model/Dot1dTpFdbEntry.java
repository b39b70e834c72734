/*
 * A mutable bean for one learned MAC address row. It holds its database id, the interface and
 * sensor it belongs to, the bridge port and status, and when the row was created and last changed.
 */
package com.brireria.eNetworkManagementSystem.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A forwarding database entry of a bridge (BRIDGE-MIB dot1dTpFdbTable) as the MAC monitor stores it.
 */
public class Dot1dTpFdbEntry implements Serializable {

	/**
	 * A fixed serial id, so Java serialization accepts older streams of this class as long as
	 * field changes stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private long entryId;
	/**
	 * The boxed ids and the port can be null. entryId and the status are primitives and default to
	 * 0.
	 */
	private Long interfaceId;
	private Long sensorId;
	private String dot1dTpFdbAddress;
	private Long dot1dTpFdbPort;
	/**
	 * Kept as the raw integer status of the MIB row; nothing here maps it to named values.
	 */
	private int dot1dTpFdbStatus;
	private Date creationDate;
	private Date modificationDate;

	public long getEntryId() {
		return entryId;
	}

	public void setEntryId(long entryId) {
		this.entryId = entryId;
	}

	public Long getInterfaceId() {
		return interfaceId;
	}

	public void setInterfaceId(Long interfaceId) {
		this.interfaceId = interfaceId;
	}

	public Long getSensorId() {
		return sensorId;
	}

	public void setSensorId(Long sensorId) {
		this.sensorId = sensorId;
	}

	public String getDot1dTpFdbAddress() {
		return dot1dTpFdbAddress;
	}

	public void setDot1dTpFdbAddress(String dot1dTpFdbAddress) {
		this.dot1dTpFdbAddress = dot1dTpFdbAddress;
	}

	public Long getDot1dTpFdbPort() {
		return dot1dTpFdbPort;
	}

	public void setDot1dTpFdbPort(Long dot1dTpFdbPort) {
		this.dot1dTpFdbPort = dot1dTpFdbPort;
	}

	public int getDot1dTpFdbStatus() {
		return dot1dTpFdbStatus;
	}

	public void setDot1dTpFdbStatus(int dot1dTpFdbStatus) {
		this.dot1dTpFdbStatus = dot1dTpFdbStatus;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getModificationDate() {
		return modificationDate;
	}

	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}
}
