/*
 * Bundles the settings for one filtered query: paging bounds, a sort field with direction plus
 * extra sort entries, BaseFilterConditionDTO conditions, an optional incremental text search and a
 * raw SQL restriction string. The BaseDAO filtered methods take it as their only argument.
 */
package com.brireria.core.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * 
 * Filters settings for queries
 * 
 */
public class FilterSettingsDTO implements Serializable {

	private static final long serialVersionUID = 3L;

	private Long maxResults;
	private Long firstResult;
	private String sortBy;
	private boolean sortAsc;
	/**
	 * Null until setFilterConditions runs; after that it holds a list, empty if null was passed.
	 */
	private Collection<BaseFilterConditionDTO> filterConditions;
	private IncrementalSearchConditionDTO incrementalSearchCondition;
	private String sqlRestriction;

	private Collection<String> additionalSorting;

	public void setMaxResults(Long maxResults) {
		this.maxResults = maxResults;
	}

	public Long getMaxResults() {
		return maxResults;
	}

	public void setFirstResult(Long firstResult) {
		this.firstResult = firstResult;
	}

	public Long getFirstResult() {
		return firstResult;
	}

	/**
	 * Copies the given conditions into a new ArrayList, so later adds or removes on the caller's
	 * collection don't reach this object. The condition objects themselves are shared, not copied.
	 */
	public void setFilterConditions(Collection<BaseFilterConditionDTO> collection) {
		// save by value, not by reference
		Collection<BaseFilterConditionDTO> conds = new ArrayList<BaseFilterConditionDTO>();
		if (collection != null) {
			conds.addAll(collection);
		}
		filterConditions = conds;
	}

	public Collection<BaseFilterConditionDTO> getFilterConditions() {
		return filterConditions;
	}

	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}

	public String getSortBy() {
		return sortBy;
	}

	public void setSortAsc(boolean sortAsc) {
		this.sortAsc = sortAsc;
	}

	public boolean isSortAsc() {
		return sortAsc;
	}

	/**
	 * Reads the same field as isSortAsc; sortAsc defaults to false.
	 */
	public boolean getSortAsc() {
		return sortAsc;
	}

	public void setIncrementalSearchCondition(IncrementalSearchConditionDTO incrementalSearchCondition) {
		this.incrementalSearchCondition = incrementalSearchCondition;
	}

	public IncrementalSearchConditionDTO getIncrementalSearchCondition() {
		return incrementalSearchCondition;
	}

	public String getSqlRestriction() {
		return sqlRestriction;
	}

	public void setSqlRestriction(String sqlRestriction) {
		this.sqlRestriction = sqlRestriction;
	}

	public Collection<String> getAdditionalSorting() {
		return additionalSorting;
	}

	/**
	 * Unlike setFilterConditions, keeps the caller's collection itself.
	 */
	public void setAdditionalSorting(Collection<String> additionalSorting) {
		this.additionalSorting = additionalSorting;
	}

}
