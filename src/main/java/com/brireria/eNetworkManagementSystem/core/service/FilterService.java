/*
 * Gives the configured filters together with the time of their last change, so a holder of the
 * filters can tell when to fetch them again.
 */
package com.brireria.eNetworkManagementSystem.core.service;

import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import java.util.Collection;

/**
 * The NMS service that keeps the filters: the configured rules.
 */
public interface FilterService {

	/**
	 * The time of the last change of any filter.
	 */
	long getFilterChangedTimeStamp();

	Collection<FilterDTO> getAllFilters();
}
