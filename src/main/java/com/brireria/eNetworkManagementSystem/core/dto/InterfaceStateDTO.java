/*
 * Records an interface status that holds from fromTime on. Both values are boxed or nullable
 * objects, so null means unknown.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * The state of an interface from a given time on.
 */
public class InterfaceStateDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer status;
	private Date fromTime;

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Date getFromTime() {
		return fromTime;
	}

	public void setFromTime(Date fromTime) {
		this.fromTime = fromTime;
	}
}
