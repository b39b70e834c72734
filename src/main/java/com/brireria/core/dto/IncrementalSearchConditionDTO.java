/*
 * Describes a text search across several fields: the search text, the fields to search and a
 * case-sensitivity flag. FilterSettingsDTO carries it as its incremental search condition.
 */
package com.brireria.core.dto;

import java.io.Serializable;
import java.util.Collection;

/**
 * 
 * Incremental filter condition for filter settings
 * 
 */
public class IncrementalSearchConditionDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Collection<String> searchFields;
	/**
	 * A Boolean, not a boolean, so it is null until set; unboxing it while null throws
	 * NullPointerException.
	 */
	private Boolean caseSensitive;
	private String searchText;

	public IncrementalSearchConditionDTO() {
		super();
	}

	public void setSearchFields(Collection<String> searchFields) {
		this.searchFields = searchFields;
	}

	public Collection<String> getSearchFields() {
		return searchFields;
	}

	public void setCaseSensitive(Boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public Boolean getCaseSensitive() {
		return caseSensitive;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public String getSearchText() {
		return searchText;
	}
}
