/*
 * Declares the alarm operations offered by the NMS: saving single alarms or batches, finding them
 * by id, by filter settings or by managed object, deleting them, and reading the changes and
 * deletions recorded after a cache index, so a caller holding the last index it saw can fetch only
 * what is newer.
 */
package com.brireria.eNetworkManagementSystem.core.service;

import com.brireria.eNetworkManagementSystem.core.dto.AlarmCacheItem;
import com.brireria.eNetworkManagementSystem.core.dto.AlarmDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.core.dto.FilterSettingsDTO;
import java.util.Collection;

/**
 * The NMS service that keeps alarms.
 */
public interface AlarmService {

	/**
	 * Saves the alarm and answers it as saved, with its id.
	 */
	AlarmDTO save(AlarmDTO alarm);

	void saveAlarmList(Collection<AlarmDTO> alarms);

	AlarmDTO getAlarmById(Long alarmId);

	Collection<AlarmDTO> getFiltered(FilterSettingsDTO filterSettings);

	Collection<AlarmDTO> getFilteredWithoutContext(FilterSettingsDTO filterSettings);

	/**
	 * The alarms not yet cleared of the given managed objects.
	 */
	Collection<AlarmDTO> getActiveAlarmsForManagedObjects(Collection<ManagedObjectDTO> managedObjects);

	/**
	 * Deletes the given alarms or, with none given, those the filter selects.
	 */
	void deleteAlarmList(Collection<AlarmDTO> alarms, FilterSettingsDTO filterSettings);

	/**
	 * The alarm changes after the given cache index.
	 */
	Collection<AlarmCacheItem> getUnsynchronizedAlarms(long lastIndex);

	/**
	 * The alarm deletions after the given cache index.
	 */
	Collection<AlarmCacheItem> getDeletedAlarms(long lastIndex);
}
