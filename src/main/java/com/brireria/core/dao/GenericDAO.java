/*
 * Extends BaseDAO with lookup by example, an unfiltered count, and variants that save or fetch
 * whole collections at once.
 */
package com.brireria.core.dao;

import java.util.Collection;
import java.util.List;

/**
 * 
 * GenericDAO Interface
 * 
 */
public interface GenericDAO<T> extends BaseDAO<T> {

	public List<T> findByExample(T entity, String[] excludePropertyArray);

	public Long count();

	public void save(Collection<T> collection);

	public Collection<T> saveObjects(Collection<T> entities);

	public Collection<T> getByIds(Collection<Long> ids);

}
