/*
 * Holds one filter condition: a field name, an operator code and a Serializable value.
 * FilterSettingsDTO gathers these in its filterConditions.
 */
package com.brireria.core.dto;

import java.io.Serializable;

/**
 * 
 * Filter condition for filter settings
 * 
 */
public class BaseFilterConditionDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Numbers the operator codes as the class initialises; fields run top to bottom, so GT is 0,
	 * LT is 1 and so on up to TAGGED_WITH at 11, leaving index at 12. Inserting a constant shifts
	 * every code after it.
	 */
	static public int index = 0;
	static public int GT = index++;
	static public int LT = index++;
	static public int GT_OR_EQ = index++;
	static public int LT_OR_EQ = index++;
	static public int EQ = index++;
	static public int NO_EQ = index++;
	static public int IS_NULL = index++;
	static public int IS_NOT_NULL = index++;
	static public int STRING_CONTAINS = index++;
	static public int IN = index++;
	static public int NOT_IN = index++;
	static public int TAGGED_WITH = index++;

	private String dataField;
	/**
	 * Holds one of the codes above; with the no-arg constructor it stays 0, which equals GT.
	 */
	private int operator;
	private Serializable value;

	public BaseFilterConditionDTO() {
		super();
	}

	public BaseFilterConditionDTO(String dataField, int operator, Serializable value) {
		this();
		this.dataField = dataField;
		this.operator = operator;
		this.value = value;
	}

	public void setDataField(String dataField) {
		this.dataField = dataField;
	}

	public String getDataField() {
		return dataField;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}

	public int getOperator() {
		return operator;
	}

	public void setValue(Serializable value) {
		this.value = value;
	}

	public Serializable getValue() {
		return value;
	}

}
