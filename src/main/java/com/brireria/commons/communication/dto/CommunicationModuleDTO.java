/*
 * A serializable bean for one module definition: name and key have getters and setters, while the
 * interface and view class names can only be set.
 */
package com.brireria.commons.communication.dto;

import java.io.Serializable;

/**
 * The definition of a communication module: its name, key, service interface and the view that configures it.
 */
public class CommunicationModuleDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String key;
	/**
	 * The module's service interface as a class name string, not as a Class.
	 */
	private String communicationInterface;
	private String specificViewClass;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setCommunicationInterface(String communicationInterface) {
		this.communicationInterface = communicationInterface;
	}

	public void setSpecificViewClass(String specificViewClass) {
		this.specificViewClass = specificViewClass;
	}
}
