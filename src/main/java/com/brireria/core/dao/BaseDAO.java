/*
 * Declares the per-entity persistence contract: lookups by id or property, saves, merges, deletes,
 * session control, and filtered queries. getFiltered, getFilteredIds and getCount all take one
 * FilterSettingsDTO, so the same settings can fetch a page, its ids and a total.
 */
package com.brireria.core.dao;

import com.brireria.core.dto.FilterSettingsDTO;

import java.util.Collection;
import java.util.List;

public interface BaseDAO<T> {
	public abstract Collection<T> getAll();

	public abstract Collection<T> getAllDetatched();

	public abstract T getById(Long id);

	public abstract T loadObjectFromSession(Long id);

	public abstract T merge(T record);

	/**
	 * save returns nothing, while saveObject returns a T, so callers that need the stored instance
	 * back use saveObject.
	 */
	public abstract void save(T entity);

	public abstract T saveObject(T entity);

	public abstract T findByName(String propertyName, String propertyValue);

	@SuppressWarnings("unchecked")
	List<T> findCollectionByName(String fieldName, String fieldValue);

	public abstract void delete(T entity);

	public abstract void deleteList(final Collection<T> objects);

	public abstract void evictFromSession(final T obj);

	public abstract Collection<T> getFiltered(final FilterSettingsDTO settings);

	public abstract Collection<Long> getFilteredIds(final FilterSettingsDTO settings);

	public abstract Collection<T> getDistinctProperty(final String propertyName);

	public abstract Integer getCount(final FilterSettingsDTO settings);

	public void sessionFlush();

	public void clearSession();

	@SuppressWarnings("unused")
	List<T> findById(String fieldName, String id);
}
