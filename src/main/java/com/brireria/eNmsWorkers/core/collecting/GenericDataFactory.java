package com.brireria.eNmsWorkers.core.collecting;

import java.text.ParseException;

/**
 * Works in two directions: rebuild an object from a fallback CSV line, or build prepared-statement
 * parameters. Implementations here return null for the direction they do not use.
 */
public interface GenericDataFactory<T> {
	/**
	 * Create data from CSV
	 * 
	 * @param fromCSV
	 * @return Data object.
	 * @throws ParseException
	 *             when this line from the CSV file cannot be parsed.
	 */
	public T createDataObject(String fromCSV) throws ParseException;

	/**
	 * Converts to Object array to place into prepared statement in sql insert
	 * 
	 * @param object
	 * @return Object array
	 */
	public Object[] toObjectArray(T object);
}
