/*
 * Identifies a device group by id only. A null groupId means no group id is set.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;

/**
 * A device group.
 */
public class GroupDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long groupId;

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}
}
