/*
 * Converts every element of a collection into a target class with the Dozer mapper held here,
 * optionally naming a Dozer mapping id. The mapper must be injected through its setter before any
 * conversion, or the map call throws a NullPointerException.
 */
package com.brireria.eNmsWorkers.core.service;

import java.util.ArrayList;
import java.util.Collection;

import net.sf.dozer.util.mapping.MapperIF;

public class BaseService {
	private MapperIF mapperIF;

	/**
	 * Gets mapperIF.
	 * 
	 * @return value of mapperIF
	 */
	public MapperIF getMapperIF() {
		return mapperIF;
	}

	/**
	 * Sets mapperIF.
	 * 
	 * @param mapperIF
	 *            the value to set
	 */
	public void setMapperIF(MapperIF mapperIF) {
		this.mapperIF = mapperIF;
	}

	@SuppressWarnings("unchecked")
	protected Collection convertCollection(Collection collection, Class clazz) {
		return this.convertCollection(collection, clazz, null);
	}

	/**
	 * A null mapType selects the plain two-argument map. Results go into a new ArrayList in the
	 * source's iteration order.
	 */
	@SuppressWarnings("unchecked")
	protected Collection convertCollection(Collection collection, Class clazz,
			String mapType) {
		Collection newCollection = new ArrayList(collection.size());
		for (Object o : collection) {
			newCollection.add(mapType == null ? getMapperIF().map(o, clazz)
					: getMapperIF().map(o, clazz, mapType));
		}
		return newCollection;
	}

}
