/*
 * A MIB file with its name, its full text content and the time it was last modified.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * A MIB file held by the NMS.
 */
public class MibFileDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * The whole file text held as one string.
	 */
	private String content;
	private Date modifiedTime;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getModifiedTime() {
		return modifiedTime;
	}
}
