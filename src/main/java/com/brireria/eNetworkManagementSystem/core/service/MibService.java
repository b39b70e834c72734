package com.brireria.eNetworkManagementSystem.core.service;

import com.brireria.core.dto.FilterSettingsDTO;
import java.util.List;

/**
 * The NMS service that keeps MIB files.
 */
public interface MibService {

	/**
	 * The time of the last change of any MIB file.
	 */
	long getMibChangedTimestamp();

	<T> List<T> getFiltered(FilterSettingsDTO filterSettings, Class<T> type);
}
