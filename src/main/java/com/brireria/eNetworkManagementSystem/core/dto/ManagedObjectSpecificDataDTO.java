/*
 * One plug-in defined value of a managed object, with its code, name, type, configuration, display
 * order and whether it is shown as a password. Only some fields have getters; the rest can only be
 * set.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;

/**
 * A named value of a managed object, as the plug-ins define it.
 */
public class ManagedObjectSpecificDataDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String code;
	private String name;
	private String value;
	private String type;
	private String config;
	/**
	 * Primitive; 0 until set.
	 */
	private int dataOrder;
	/**
	 * Defaults to false until set.
	 */
	private boolean displayAsPassword;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public void setDataOrder(int dataOrder) {
		this.dataOrder = dataOrder;
	}

	public void setDisplayAsPassword(boolean displayAsPassword) {
		this.displayAsPassword = displayAsPassword;
	}
}
