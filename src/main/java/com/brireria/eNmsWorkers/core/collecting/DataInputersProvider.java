/*
 * Supplies the ordered list of inputers that a DataCollector tries for each batch.
 */
package com.brireria.eNmsWorkers.core.collecting;

import com.brireria.eNmsWorkers.core.collecting.dataInputers.DataInputer;

import java.util.List;

public interface DataInputersProvider<T> {
	public List<DataInputer<T>> getDataInputers();
}
